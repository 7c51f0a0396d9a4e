/*
 * Spring REST controller that streams data entries of one or more node types from a Source,
 * serialized as XML or JSON. Each GET handler passes export a lambda that runs its Source query
 * and, instead of throwing, stores any Throwable in the ExportRequest and returns null. export
 * resolves the source configuration, the model and the format, then writes the Flux between the
 * export's prolog and epilog. On failure it sets an HTTP status and returns a TransportResult
 * holding the message. getMediaType negotiates the Accept header against MEDIA_TYPES and falls
 * back to DEFAULT_MEDIA_TYPE.
 */
package com.zalveria.api;

import de.juplo.zalveria.api.model.DataEntry.NodeType;
import de.juplo.zalveria.api.model.Model;
import de.juplo.zalveria.api.model.Models;
import de.juplo.zalveria.api.model.Uri;
import de.juplo.zalveria.api.storage.Storage;
import de.juplo.zalveria.api.transport.NotFoundException;
import de.juplo.zalveria.api.transport.Source;
import de.juplo.zalveria.api.transport.TransportConfiguration;
import de.juplo.zalveria.api.transport.TransportResult;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.ServletWebRequest;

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
import static org.springframework.http.MediaType.APPLICATION_JSON_UTF8_VALUE;
import static org.springframework.http.MediaType.APPLICATION_XML_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;

@RestController
public class Export
{
  private final static Logger LOG = LoggerFactory.getLogger(Export.class);

  /**
   * Producible types that getMediaType matches requested types against; a negotiated type is only
   * returned if, without its quality value, it equals one of these.
   */
  public final static List<MediaType> MEDIA_TYPES = Arrays.asList(
    MediaType.APPLICATION_JSON,
    MediaType.APPLICATION_JSON_UTF8,
    MediaType.APPLICATION_XML);

  public final static MediaType DEFAULT_MEDIA_TYPE = MediaType.APPLICATION_JSON_UTF8;


  /**
   * Key of the default source, used when a request omits the source parameter; the constructor
   * guarantees that sources holds a configuration for it.
   */
  private final URI uri;
  /**
   * Configurations keyed by their source URI; a lookup miss in export produces a 404.
   */
  private final Map<URI, TransportConfiguration> sources = new HashMap<>();
  private final Source source;
  private final Models models;
  private final ContentNegotiationManager contentNegotiationManager;


  /**
   * Indexes the given configurations by source URI and fails fast with IllegalArgumentException if
   * the default source has none, so falling back to the default in export always finds a
   * configuration.
   */
  public Export(
      Source source,
      URI uri,
      Collection<TransportConfiguration> sources,
      Models models,
      ContentNegotiationManager contentNegotiationManager)
  {
    this.source = source;
    this.uri = uri;
    // If two configurations share a source URI, put keeps the one iterated last.
    sources.forEach(config -> this.sources.put(config.getSource(), config));
    if (!this.sources.containsKey(uri))
      throw new IllegalArgumentException("The configuration for the default source " + uri + " is missing!");

    this.models = models;
    this.contentNegotiationManager = contentNegotiationManager;
  }


  @RequestMapping(
    produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
    method = GET,
    value = "/CATEGORY/")
  public TransportResult categories(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model)
    throws IOException
  {
    // Same pattern as every handler: the Source call runs inside the lambda, so a failure while
    // building the query becomes a status code in export before any prolog is written.
    return export(
        response,
        result ->
        {
          try
          {
            return source.categories(result.export, result.uri);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        CATEGORY);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/COUNTRY/")
  public TransportResult countries(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            return source.countries(result.export, result.uri);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        COUNTRY);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/STATE/")
  public TransportResult states(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            // A missing restriction parameter is passed on as an empty array, never as null.
            return source.states(result.export, result.uri, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        STATE);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/CITY/")
  public TransportResult cities(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            return source.cities(result.export, result.uri, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        CITY);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/DISTRICT/")
  public TransportResult districts(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            return source.districts(result.export, result.uri, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        DISTRICT);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/REGION/")
  public TransportResult regions(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            return source.regions(result.export, result.uri);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        REGION);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/GROUP/")
  public TransportResult groups(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            return source.groups(result.export, result.uri);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        GROUP);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/EXHIBITION/")
  public TransportResult exhibitions(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            return source.exhibitions(result.export, result.uri);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        EXHIBITION);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/PLACE/")
  public TransportResult places(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            // A null node type is passed here, and the export is set up for LOCATION, VENUE and
            // PLACE, so the writer can serialize all three kinds in one response.
            return source.locations(result.export, result.uri, null, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        LOCATION, VENUE, PLACE);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/VENUE/")
  public TransportResult venues(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            // Same query as places and locations, filtered to VENUE; only VENUE is declared to the
            // export.
            return source.locations(result.export, result.uri, VENUE, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        VENUE);
  }

  @RequestMapping(
      produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
      method = GET,
      value = "/LOCATION/")
  public TransportResult locations(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
      throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            // Same query as venues, filtered to LOCATION.
            return source.locations(result.export, result.uri, LOCATION, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        LOCATION);
  }

  @RequestMapping(
    produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
    method = GET,
    value = "/EVENT/")
  public TransportResult events(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
    throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            return source.events(result.export, result.uri, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        EVENT);
  }

  @RequestMapping(
    produces = {APPLICATION_XML_VALUE, APPLICATION_JSON_UTF8_VALUE},
    method = GET,
    value = "/DATE/")
  public TransportResult dates(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(name = "source", required = false) URI uri,
      @RequestParam(required = false) URI model,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
      @RequestParam(name = "restriction", required = false) String[] restrictions)
    throws IOException
  {
    return export(
        response,
        result ->
        {
          try
          {
            // date is optional (ISO yyyy-MM-dd when present) and is passed on as null when absent.
            return source.dates(result.export, result.uri, date, restrictions == null ? new String[0] : restrictions);
          }
          catch (Throwable t)
          {
            result.exception = t;
            return null;
          }
        },
        uri,
        model,
        getMediaType(request),
        DATE);
  }


  /**
   * Maps a media type to a storage format by exact equality, parameters included: application/xml
   * gives XML, application/json;charset=UTF-8 gives JSON, and any other value throws
   * IllegalArgumentException.
   */
  public Storage.Format getFormat(MediaType mediaType)
  {
    if (mediaType.equals(MediaType.APPLICATION_XML))
      return Storage.Format.XML;

    if (mediaType.equals(MediaType.APPLICATION_JSON_UTF8))
      return Storage.Format.JSON;

    throw new IllegalArgumentException("Unsupported media-type: " + mediaType);
  }


  /**
   * Shared body of all handlers. It picks the source configuration, prepares a Model.Export on the
   * response stream for the given node types, and runs function. If no exception was recorded, it
   * streams every item and returns null. Otherwise it sets an error status and returns a
   * TransportResult whose failure field holds the message.
   */
  TransportResult export(
      HttpServletResponse response,
      Function<ExportRequest, Flux> function,
      URI source,
      URI model,
      MediaType mediaType,
      NodeType... types)
    throws IOException
  {
    // A request without a source parameter uses the default source URI.
    source = source == null ? uri : source;
    TransportConfiguration config = sources.get(source);
    // Runs outside the try block, so an unsupported media type leaves export as an
    // IllegalArgumentException instead of becoming a TransportResult.
    Storage.Format format = getFormat(mediaType);
    int status = HttpServletResponse.SC_OK;
    String message = null;
    // Encoding and Content-Type are set before the output stream is obtained and written to.
    response.setCharacterEncoding("UTF-8");
    response.setHeader("Content-Type", mediaType.toString());

    if (config != null)
    {
      try
      {
        // An explicit model parameter overrides the model named in the source configuration.
        Model.Export export = models.getModel(model == null ? config.getModel() : model).export(format, response.getOutputStream(), types);
        ExportRequest request = new ExportRequest(source, config, export);
        Flux flux = function.apply(request);
        // Prolog, items and epilog are written only when the query was built without error; the
        // error branches below write no prolog.
        if (request.exception == null)
        {
          export.writeProlog();
          // block subscribes and waits until every item has been passed to serialize; the count
          // only feeds the debug log.
          Object count = flux
              .doOnNext(o -> export.serialize(o))
              .count()
              .block();
          LOG.debug("found {} events", count);
          export.writeEpilog();

          // null means there is no TransportResult to render, since the body has already been
          // written to the response stream.
          return null;
        }
        else if (request.exception instanceof NotFoundException)
        {
          NotFoundException e = (NotFoundException)request.exception;
          // An unknown restriction is the client's fault, so it gives 400 with the offending URI,
          // e.g. "Invalid restriction: <uri> (not found)".
          status = HttpServletResponse.SC_BAD_REQUEST;
          message = "Invalid restriction: " + e.uri + " (not found)";
        }
        else if (request.exception instanceof Uri.InvalidUriException)
        {
          Uri.InvalidUriException e = (Uri.InvalidUriException)request.exception;
          // A malformed restriction URI also gives 400, with "(invalid URI)" appended to the
          // message.
          status = HttpServletResponse.SC_BAD_REQUEST;
          message = "Invalid restriction: " + e.uri + " (invalid URI)";
        }
        else
        {
          // Any other recorded Throwable gives 500, with its toString as the message.
          status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
          message = request.exception.toString();
        }
      }
      catch (Exception e)
      {
        // Catches exceptions raised while resolving the model, opening the stream or serializing,
        // and reports them as 500.
        status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        message = e.toString();
      }
    }
    else
    {
      // A source URI with no configuration gives 404.
      status = HttpServletResponse.SC_NOT_FOUND;
      message = "unknown source: " + source;
    }

    // Reached only on failure; the status goes on the response and the message is both logged and
    // returned.
    TransportResult result = new TransportResult();
    result.failure = message;
    LOG.warn("{}: {}", status, result.failure);
    response.setStatus(status);
    return result;
  }


  /**
   * Pairs every requested type from the content negotiation manager with every compatible
   * producible type and keeps the more specific of each pair, deduplicated in first-seen order. It
   * sorts these by specificity and quality and returns the first concrete one that is in
   * MEDIA_TYPES, with its quality removed. Example: an Accept of application/xml is compatible
   * only with application/xml, so that is returned. An Accept of text/html matches nothing and
   * yields the default.
   */
  private MediaType getMediaType(HttpServletRequest request)
  {
    try
    {
      List<MediaType> requestedMediaTypes = contentNegotiationManager.resolveMediaTypes(new ServletWebRequest(request));
      Set<MediaType> compatibleMediaTypes = new LinkedHashSet<>();
      for (MediaType requestedType : requestedMediaTypes)
        for (MediaType producibleType : MEDIA_TYPES)
          if (requestedType.isCompatibleWith(producibleType))
            compatibleMediaTypes.add(getMostSpecificMediaType(requestedType, producibleType));

      if (compatibleMediaTypes.isEmpty())
        return DEFAULT_MEDIA_TYPE;

      List<MediaType> mediaTypes = new ArrayList<>(compatibleMediaTypes);
      // Sorting puts the client's most preferred candidate first.
      MediaType.sortBySpecificityAndQuality(mediaTypes);
      // A requested type with its own parameters, such as another charset, can win the sort, but
      // only a type in MEDIA_TYPES has a format.
      for (MediaType mediaType : mediaTypes)
        if (mediaType.isConcrete() && MEDIA_TYPES.contains(mediaType.removeQualityValue()))
          return mediaType.removeQualityValue();
        else if (mediaType.equals(MediaType.ALL))
          return DEFAULT_MEDIA_TYPE;

      // Every candidate was a non-concrete wildcard or a parameterized type outside MEDIA_TYPES.
      return DEFAULT_MEDIA_TYPE;
    }
    catch (HttpMediaTypeNotAcceptableException e)
    {
      // Resolution failed, for example on an Accept header that cannot be parsed, so the request
      // is still served in the default type.
      return DEFAULT_MEDIA_TYPE;
    }
  }

  private MediaType getMostSpecificMediaType(MediaType acceptType, MediaType produceType) {
    MediaType produceTypeToUse = produceType.copyQualityValue(acceptType);
    return (MediaType.SPECIFICITY_COMPARATOR.compare(acceptType, produceTypeToUse) <= 0 ? acceptType : produceTypeToUse);
  }
}
