package de.juplo.zalveria.api.transport;

import de.juplo.zalveria.api.model.DataEntry.NodeType;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Takes an XML document of entries into the source of the configuration. Only entries of the given
 * types take part, and the counts go into the result. An encoding of null leaves the body's
 * encoding to its XML declaration.
 */
public interface Sink
{
  /**
   * Every stored entry of the types goes, then the body's entries are stored.
   */
  void replace(TransportConfiguration config, InputStream in, String encoding, TransportResult result, NodeType... types)
    throws XMLStreamException;

  /**
   * Each entry of the body is stored, in the place of a stored entry with its URI.
   */
  void update(TransportConfiguration config, InputStream in, String encoding, TransportResult result, NodeType... types)
    throws XMLStreamException;

  /**
   * Each stored entry whose URI the body names goes.
   */
  void remove(TransportConfiguration config, InputStream in, String encoding, TransportResult result, NodeType... types)
    throws XMLStreamException;
}
