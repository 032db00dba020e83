package i5;

public class CachedImage {
}
