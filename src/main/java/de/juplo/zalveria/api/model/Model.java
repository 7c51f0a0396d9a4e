package de.juplo.zalveria.api.model;

import de.juplo.zalveria.api.model.DataEntry.NodeType;
import de.juplo.zalveria.api.storage.Storage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * A data model, known by its URI. Its exports write entries as the XML document that the upload
 * reads back, or as the same content in JSON.
 */
public class Model
{
  private final static JsonFactory JSON = new JsonFactory();

  private final URI uri;


  public Model(URI uri)
  {
    this.uri = uri;
  }


  /**
   * Writes nothing yet, so that the caller can still choose an error status.
   */
  public Export export(Storage.Format format, OutputStream out, NodeType... types)
    throws IOException, XMLStreamException
  {
    if (format == Storage.Format.XML)
      return new XmlExport(XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8"), types);
    return new JsonExport(JSON.createGenerator(out), types);
  }


  /**
   * One document: the prolog, one serialize() for each entry, then the epilog. The types are the
   * ones that the document declares.
   */
  public abstract class Export
  {
    final NodeType[] types;


    Export(NodeType[] types)
    {
      this.types = types;
    }


    public abstract void writeProlog() throws IOException, XMLStreamException;

    /**
     * Takes one DataEntry. It is called from a Reactor callback, which lets no checked exception
     * through.
     */
    public void serialize(Object entry)
    {
      try
      {
        write((DataEntry)entry);
      }
      catch (IOException | XMLStreamException e)
      {
        throw new IllegalStateException(e);
      }
    }

    abstract void write(DataEntry entry) throws IOException, XMLStreamException;

    /**
     * Flushes, but leaves the stream open: it belongs to the response.
     */
    public abstract void writeEpilog() throws IOException, XMLStreamException;
  }


  private class XmlExport extends Export
  {
    private final XMLStreamWriter writer;


    XmlExport(XMLStreamWriter writer, NodeType[] types)
    {
      super(types);
      this.writer = writer;
    }


    @Override
    public void writeProlog() throws XMLStreamException
    {
      writer.writeStartDocument("UTF-8", "1.0");
      writer.writeStartElement("entries");
      writer.writeAttribute("model", uri.toString());
      writer.writeAttribute("types", Arrays.stream(types).map(Enum::name).collect(Collectors.joining(" ")));
    }

    @Override
    void write(DataEntry entry) throws XMLStreamException
    {
      writer.writeStartElement("entry");
      writer.writeAttribute("uri", entry.uri.toString());
      writer.writeAttribute("type", entry.type.name());
      // An uploaded entry may come without a name, and an attribute can't hold null.
      if (entry.name != null)
        writer.writeAttribute("name", entry.name);
      if (entry.date != null)
        writer.writeAttribute("date", entry.date.toString());
      for (URI ref : entry.refs)
      {
        writer.writeEmptyElement("ref");
        writer.writeAttribute("uri", ref.toString());
      }
      writer.writeEndElement();
    }

    @Override
    public void writeEpilog() throws XMLStreamException
    {
      // Closes the root element too.
      writer.writeEndDocument();
      writer.flush();
    }
  }


  private class JsonExport extends Export
  {
    private final JsonGenerator generator;


    JsonExport(JsonGenerator generator, NodeType[] types)
    {
      super(types);
      this.generator = generator;
    }


    @Override
    public void writeProlog() throws IOException
    {
      generator.writeStartObject();
      generator.writeStringField("model", uri.toString());
      generator.writeArrayFieldStart("types");
      for (NodeType type : types)
        generator.writeString(type.name());
      generator.writeEndArray();
      generator.writeArrayFieldStart("entries");
    }

    @Override
    void write(DataEntry entry) throws IOException
    {
      generator.writeStartObject();
      generator.writeStringField("uri", entry.uri.toString());
      generator.writeStringField("type", entry.type.name());
      generator.writeStringField("name", entry.name);
      if (entry.date != null)
        generator.writeStringField("date", entry.date.toString());
      generator.writeArrayFieldStart("refs");
      for (URI ref : entry.refs)
        generator.writeString(ref.toString());
      generator.writeEndArray();
      generator.writeEndObject();
    }

    @Override
    public void writeEpilog() throws IOException
    {
      generator.writeEndArray();
      generator.writeEndObject();
      generator.flush();
    }
  }
}
