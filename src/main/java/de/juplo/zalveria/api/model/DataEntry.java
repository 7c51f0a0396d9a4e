package de.juplo.zalveria.api.model;

import java.net.URI;
import java.time.LocalDate;
import java.util.List;

/**
 * One entry of a source's data. Its URI is unique within its source; its refs name the entries
 * that it belongs to, such as a state its country or a date its event.
 */
public class DataEntry
{
  /**
   * In the order in which the upload's type names list them.
   */
  public enum NodeType
  {
    CATEGORY,
    COUNTRY,
    STATE,
    CITY,
    DISTRICT,
    REGION,
    MEDIA,
    PERSON,
    ORGANIZATION,
    GROUP,
    EXHIBITION,
    CUSTOM,
    PLACE,
    VENUE,
    LOCATION,
    SUBUNIT,
    EVENT,
    DATE
  }


  public final URI uri;
  public final NodeType type;
  public final String name;
  /**
   * Set on DATE entries only.
   */
  public final LocalDate date;
  /**
   * Mutable, so that a reader can add each ref as it meets it.
   */
  public final List<URI> refs;


  public DataEntry(URI uri, NodeType type, String name, LocalDate date, List<URI> refs)
  {
    this.uri = uri;
    this.type = type;
    this.name = name;
    this.date = date;
    this.refs = refs;
  }
}
