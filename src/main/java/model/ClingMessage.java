package model;

/** A message for the band's display; the service takes one but sends nothing of it yet. */
public class ClingMessage {
}
