package de.juplo.zalveria.api.transport;

/**
 * The answer of an upload, and of an export that failed. Spring writes its public fields as XML or
 * JSON.
 */
public class TransportResult
{
  public String failure;
  /**
   * Counted by the sink.
   */
  public int stored;
  public int removed;
}
