/*
 * Keeps uploaded entries in memory for each source and answers export queries by type and
 * restriction. Each upload method first parses the whole XML body with read(), then, under the
 * object's lock, changes the source's LinkedHashMap through store() or removals and adds its
 * counts to the TransportResult. Each export method calls the synchronized select(), which checks
 * the restrictions, filters by a type predicate, follows refs transitively with refersTo() and
 * returns a Flux over a copied list. Both sides share the sources map, and entries() creates a
 * source's map on first use, so a source that was never uploaded reads as empty.
 */
package de.juplo.zalveria.api.storage;

import de.juplo.zalveria.api.model.DataEntry;
import de.juplo.zalveria.api.model.DataEntry.NodeType;
import de.juplo.zalveria.api.model.Model;
import de.juplo.zalveria.api.model.Uri;
import de.juplo.zalveria.api.model.Uri.InvalidUriException;
import de.juplo.zalveria.api.transport.NotFoundException;
import de.juplo.zalveria.api.transport.Sink;
import de.juplo.zalveria.api.transport.Source;
import de.juplo.zalveria.api.transport.TransportConfiguration;
import de.juplo.zalveria.api.transport.TransportResult;

import java.io.InputStream;
import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import reactor.core.publisher.Flux;

import static de.juplo.zalveria.api.model.DataEntry.NodeType.CATEGORY;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.CITY;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.COUNTRY;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.DATE;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.DISTRICT;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.EVENT;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.EXHIBITION;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.GROUP;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.LOCATION;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.PLACE;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.REGION;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.STATE;
import static de.juplo.zalveria.api.model.DataEntry.NodeType.VENUE;

/**
 * Keeps the entries of each source in memory, in the order in which they were stored. It is the
 * Source of the export and the Sink of the upload, so that what is uploaded is what is exported.
 */
public class Storage implements Source, Sink
{
  /**
   * Model.export writes XML for XML and JSON for any other value.
   */
  public enum Format
  {
    XML,
    JSON
  }


  /**
   * Keyed by source URI, then by entry URI. Guarded by this.
   */
  private final Map<URI, Map<URI, DataEntry>> sources = new HashMap<>();


  /**
   * No restrictions are passed, so select's varargs array is empty and every CATEGORY entry of the
   * source comes back in the order it was stored.
   */
  @Override
  public Flux<DataEntry> categories(Model.Export export, URI source)
  {
    return select(source, entry -> entry.type == CATEGORY);
  }

  @Override
  public Flux<DataEntry> countries(Model.Export export, URI source)
  {
    return select(source, entry -> entry.type == COUNTRY);
  }

  /**
   * Each restriction must be reached from a STATE entry through its refs; for example, a
   * restriction of a country URI keeps the states that refer to it.
   */
  @Override
  public Flux<DataEntry> states(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException
  {
    return select(source, entry -> entry.type == STATE, restrictions);
  }

  @Override
  public Flux<DataEntry> cities(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException
  {
    return select(source, entry -> entry.type == CITY, restrictions);
  }

  @Override
  public Flux<DataEntry> districts(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException
  {
    return select(source, entry -> entry.type == DISTRICT, restrictions);
  }

  @Override
  public Flux<DataEntry> regions(Model.Export export, URI source)
  {
    return select(source, entry -> entry.type == REGION);
  }

  @Override
  public Flux<DataEntry> groups(Model.Export export, URI source)
  {
    return select(source, entry -> entry.type == GROUP);
  }

  @Override
  public Flux<DataEntry> exhibitions(Model.Export export, URI source)
  {
    return select(source, entry -> entry.type == EXHIBITION);
  }

  @Override
  public Flux<DataEntry> locations(Model.Export export, URI source, NodeType type, String[] restrictions)
    throws InvalidUriException, NotFoundException
  {
    // A type of VENUE keeps only VENUE entries, while null keeps LOCATION, VENUE and PLACE.
    Set<NodeType> types = type == null ? EnumSet.of(LOCATION, VENUE, PLACE) : EnumSet.of(type);
    return select(source, entry -> types.contains(entry.type), restrictions);
  }

  @Override
  public Flux<DataEntry> events(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException
  {
    return select(source, entry -> entry.type == EVENT, restrictions);
  }

  @Override
  public Flux<DataEntry> dates(Model.Export export, URI source, LocalDate date, String[] restrictions)
    throws InvalidUriException, NotFoundException
  {
    // A DATE entry stored without a date attribute has a null date, so date.equals(entry.date) is
    // false and it is left out whenever a date is given.
    return select(source, entry -> entry.type == DATE && (date == null || date.equals(entry.date)), restrictions);
  }


  @Override
  public void replace(TransportConfiguration config, InputStream in, String encoding, TransportResult result, NodeType... types)
    throws XMLStreamException
  {
    // Parsing runs outside the lock, so a long body does not hold up exports, and a parse failure
    // throws before any stored entry is touched.
    List<DataEntry> body = read(in, encoding, types);
    // This is the same type list that read() filters by, so only entries of these types are
    // dropped before the body's entries are stored.
    List<NodeType> replaced = Arrays.asList(types);
    synchronized (this)
    {
      Map<URI, DataEntry> entries = entries(config.getSource());
      // The removed count is the drop in size: with six entries stored and two of them STATE,
      // replacing STATE adds 2.
      int size = entries.size();
      entries.values().removeIf(entry -> replaced.contains(entry.type));
      result.removed += size - entries.size();
      // Removal comes first, so a body entry of a replaced type survives even if its URI was
      // stored before.
      store(entries, body, result);
    }
  }

  @Override
  public void update(TransportConfiguration config, InputStream in, String encoding, TransportResult result, NodeType... types)
    throws XMLStreamException
  {
    List<DataEntry> body = read(in, encoding, types);
    synchronized (this)
    {
      // Nothing is removed first, and stored counts an entry that overwrites an existing URI the
      // same as a new one.
      store(entries(config.getSource()), body, result);
    }
  }

  @Override
  public void remove(TransportConfiguration config, InputStream in, String encoding, TransportResult result, NodeType... types)
    throws XMLStreamException
  {
    List<DataEntry> body = read(in, encoding, types);
    synchronized (this)
    {
      Map<URI, DataEntry> entries = entries(config.getSource());
      // Only the URIs of the body count here; a body naming one stored and one unknown URI adds 1
      // to removed.
      for (DataEntry entry : body)
        if (entries.remove(entry.uri) != null)
          result.removed++;
    }
  }


  private Map<URI, DataEntry> entries(URI source)
  {
    // computeIfAbsent keeps the new empty map, so later uploads and selects for this source share
    // it.
    return sources.computeIfAbsent(source, uri -> new LinkedHashMap<>());
  }

  /**
   * Each restriction is parsed and looked up before anything is selected, so that a bad one throws
   * instead of giving an empty Flux. The entries are copied, so that the Flux sees no later change.
   */
  private synchronized Flux<DataEntry> select(URI source, Predicate<DataEntry> predicate, String... restrictions)
    throws InvalidUriException, NotFoundException
  {
    Map<URI, DataEntry> entries = entries(source);
    List<URI> uris = new ArrayList<>();
    // With no restrictions, uris stays empty and allMatch on an empty stream is true, so only the
    // predicate decides.
    for (String restriction : restrictions)
    {
      URI uri = Uri.parse(restriction);
      // A restriction may be an entry of any type, but it must be stored in this same source.
      if (!entries.containsKey(uri))
        throw new NotFoundException(uri);
      uris.add(uri);
    }
    List<DataEntry> selected = new ArrayList<>();
    // Each entry and restriction gets a fresh seen set, so URIs visited in one check cannot block
    // a path in another.
    for (DataEntry entry : entries.values())
      if (predicate.test(entry) && uris.stream().allMatch(uri -> refersTo(entries, entry, uri, new HashSet<>())))
        selected.add(entry);
    return Flux.fromIterable(selected);
  }

  /**
   * Follows the refs through the entries of the source; seen keeps a cycle of refs from looping.
   */
  private boolean refersTo(Map<URI, DataEntry> entries, DataEntry entry, URI uri, Set<URI> seen)
  {
    // For a city Hamburg referring to the state Hamburg, which refers to Germany: the state's URI
    // is not the restriction, so it is added to seen and, being stored, is followed, and its ref
    // matches. A ref to an entry that was removed is not followed, and seen.add returns false for
    // a URI met before.
    for (URI ref : entry.refs)
      if (ref.equals(uri) || seen.add(ref) && entries.containsKey(ref) && refersTo(entries, entries.get(ref), uri, seen))
        return true;
    return false;
  }

  /**
   * A LinkedHashMap keeps the place of an entry whose URI is stored again.
   */
  private void store(Map<URI, DataEntry> entries, List<DataEntry> body, TransportResult result)
  {
    // Within one body, a repeated URI keeps its last entry, yet body.size() counts every
    // occurrence.
    for (DataEntry entry : body)
      entries.put(entry.uri, entry);
    result.stored += body.size();
  }

  /**
   * Reads the whole body before the caller changes anything, so that a malformed body changes
   * nothing. Entries of other types are left out.
   */
  private List<DataEntry> read(InputStream in, String encoding, NodeType... types) throws XMLStreamException
  {
    XMLInputFactory factory = XMLInputFactory.newFactory();
    XMLStreamReader reader = encoding == null ? factory.createXMLStreamReader(in) : factory.createXMLStreamReader(in, encoding);
    List<NodeType> wanted = Arrays.asList(types);
    List<DataEntry> entries = new ArrayList<>();
    DataEntry entry = null;
    while (reader.hasNext())
    {
      // Only start elements matter; the root's name is never checked, and any element other than
      // entry or ref is skipped.
      if (reader.next() != XMLStreamConstants.START_ELEMENT)
        continue;
      if (reader.getLocalName().equals("entry"))
      {
        // A missing uri makes URI.create fail, a type that is no NodeType name makes valueOf throw
        // IllegalArgumentException, and a malformed date makes LocalDate.parse throw; each escapes
        // before the caller changes anything.
        String date = reader.getAttributeValue(null, "date");
        entry = new DataEntry(
            URI.create(reader.getAttributeValue(null, "uri")),
            NodeType.valueOf(reader.getAttributeValue(null, "type")),
            reader.getAttributeValue(null, "name"),
            date == null ? null : LocalDate.parse(date),
            new ArrayList<>());
        // An entry of an unwanted type is still kept in entry, so the refs that follow attach to
        // it and not to the previous wanted entry.
        if (wanted.contains(entry.type))
          entries.add(entry);
      }
      else if (reader.getLocalName().equals("ref"))
        entry.refs.add(URI.create(reader.getAttributeValue(null, "uri")));
    }
    // The list is in document order, which store() keeps as the export order for new URIs.
    return entries;
  }
}
