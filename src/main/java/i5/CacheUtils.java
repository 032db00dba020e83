package i5;

public class CacheUtils {
}
