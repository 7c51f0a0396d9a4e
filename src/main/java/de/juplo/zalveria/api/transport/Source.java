package de.juplo.zalveria.api.transport;

import de.juplo.zalveria.api.model.DataEntry;
import de.juplo.zalveria.api.model.DataEntry.NodeType;
import de.juplo.zalveria.api.model.Model;
import de.juplo.zalveria.api.model.Uri.InvalidUriException;

import java.net.URI;
import java.time.LocalDate;

import reactor.core.publisher.Flux;

/**
 * The entries of a source, one method for each path of the export. An entry matches a restriction
 * when it refers to it, directly or through the entries that it refers to. A restriction that is no
 * URI, or that names no entry of the source, is thrown before the Flux is returned, so that the
 * caller can still answer with an error.
 */
public interface Source
{
  Flux<DataEntry> categories(Model.Export export, URI source);

  Flux<DataEntry> countries(Model.Export export, URI source);

  Flux<DataEntry> states(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException;

  Flux<DataEntry> cities(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException;

  Flux<DataEntry> districts(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException;

  Flux<DataEntry> regions(Model.Export export, URI source);

  Flux<DataEntry> groups(Model.Export export, URI source);

  Flux<DataEntry> exhibitions(Model.Export export, URI source);

  /**
   * A type of null stands for LOCATION, VENUE and PLACE together.
   */
  Flux<DataEntry> locations(Model.Export export, URI source, NodeType type, String[] restrictions)
    throws InvalidUriException, NotFoundException;

  Flux<DataEntry> events(Model.Export export, URI source, String[] restrictions)
    throws InvalidUriException, NotFoundException;

  /**
   * A date of null lets the dates of every day through.
   */
  Flux<DataEntry> dates(Model.Export export, URI source, LocalDate date, String[] restrictions)
    throws InvalidUriException, NotFoundException;
}
