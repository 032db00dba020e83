package model;

/**
 * A message for the band; ClingCommunicatorService.sendMessageToCling takes it.
 */
public class ClingMessage {
}
