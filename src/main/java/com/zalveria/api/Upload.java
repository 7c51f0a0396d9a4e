/*
 * Exposes three XML POST endpoints, replace, update and remove, that stream the request body into
 * a Sink for a chosen set of node types. Each request picks a transport configuration by its
 * source URI and falls back to the default URI given at construction, which the constructor
 * insists is configured. The path segment becomes a NodeType array through type(). The sink fills
 * a TransportResult that is returned as the body: 400 for an unknown source, 500 for any exception
 * during the sink call, 200 otherwise.
 */
package com.zalveria.api;

import de.juplo.zalveria.api.model.DataEntry.NodeType;
import de.juplo.zalveria.api.transport.Sink;
import de.juplo.zalveria.api.transport.TransportConfiguration;
import de.juplo.zalveria.api.transport.TransportResult;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class Upload
{
  /**
   * Default source used when a request has no source parameter; the constructor guarantees it is a
   * key of sources.
   */
  private final URI uri;
  /**
   * Configurations keyed by their own source URI, filled once in the constructor and only read
   * afterwards.
   */
  private final Map<URI, TransportConfiguration> sources = new HashMap<>();
  private final Sink sink;

  public Upload(
      Sink sink,
      URI uri,
      Collection<TransportConfiguration> sources)
  {
    this.sink = sink;
    this.uri = uri;
    // When two configurations report the same source, the one later in the collection's iteration
    // order replaces the earlier one.
    sources.forEach((config) -> this.sources.put(config.getSource(), config));
    // Checking here means the fallback in each handler can never miss, so only an explicitly
    // requested source can be unknown.
    if (!this.sources.containsKey(uri))
      throw new IllegalArgumentException("The configuration for the default source " + uri + " is missing!");
  }


  @RequestMapping(
      consumes = MediaType.APPLICATION_XML_VALUE,
      produces = MediaType.APPLICATION_XML_VALUE,
      method = RequestMethod.POST,
      value = "/replace/{type}/")
  public ResponseEntity replace(
      HttpServletRequest request,
      @PathVariable String type,
      @RequestParam(name = "source", required = false) URI uri) throws XMLStreamException, IOException, ParserConfigurationException
  {
    // A missing source parameter selects the default: a request without a query string resolves to
    // the constructor's uri, whose config always exists.
    uri = uri == null ? this.uri : uri;
    TransportConfiguration config = sources.get(uri);
    TransportResult result = new TransportResult();
    // Reached only for an explicit source that is not configured; the request body is left unread.
    if (config == null)
    {
      result.failure = "Unknown source: " + uri;
      log.warn("{}", result.failure);
      return ResponseEntity.badRequest().body(result);
    }
    try
    {
      // Reading the body and type(type) both run inside the try. An unrecognized type such as
      // "Cities" therefore throws IllegalArgumentException here and ends in a 500 with the
      // exception text in failure.
      sink.replace(config, request.getInputStream(), null, result, type(type));
    }
    catch (Exception e)
    {
      // Every exception, checked or not, becomes a 500 response carrying e.toString(); anything
      // the sink already wrote into result goes back in the same body.
      log.error("unexpected exception!", e);
      result.failure = e.toString();
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(result);
    }
    // A 200 only means the sink returned normally; its own outcome details travel in result.
    return ResponseEntity.ok().body(result);
  }


  @RequestMapping(
      consumes = MediaType.APPLICATION_XML_VALUE,
      produces = MediaType.APPLICATION_XML_VALUE,
      method = RequestMethod.POST,
      value = "/update/{type}/")
  public ResponseEntity update(
      HttpServletRequest request,
      HttpServletResponse response,
      @PathVariable String type,
      @RequestParam(name = "source", required = false) URI uri) throws XMLStreamException, IOException, ParserConfigurationException
  {
    // Same source resolution and status mapping as replace; only the sink call differs.
    uri = uri == null ? this.uri : uri;
    TransportConfiguration config = sources.get(uri);
    TransportResult result = new TransportResult();
    if (config == null)
    {
      result.failure = "Unknown source: " + uri;
      log.warn("{}", result.failure);
      return ResponseEntity.badRequest().body(result);
    }
    try
    {
      sink.update(config, request.getInputStream(), null, result, type(type));
    }
    catch (Exception e)
    {
      log.error("unexpected exception!", e);
      result.failure = e.toString();
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(result);
    }
    return ResponseEntity.ok().body(result);
  }


  @RequestMapping(
      consumes = MediaType.APPLICATION_XML_VALUE,
      produces = MediaType.APPLICATION_XML_VALUE,
      method = RequestMethod.POST,
      value = "/remove/{type}/")
  public ResponseEntity remove(
      HttpServletRequest request,
      HttpServletResponse response,
      @PathVariable String type,
      @RequestParam(name = "source", required = false) URI uri) throws XMLStreamException, IOException, ParserConfigurationException
  {
    // Same source resolution and status mapping as replace; only the sink call differs.
    uri = uri == null ? this.uri : uri;
    TransportConfiguration config = sources.get(uri);
    TransportResult result = new TransportResult();
    if (config == null)
    {
      result.failure = "Unknown source: " + uri;
      log.warn("{}", result.failure);
      return ResponseEntity.badRequest().body(result);
    }
    try
    {
      sink.remove(config, request.getInputStream(), null, result, type(type));
    }
    catch (Exception e)
    {
      log.error("unexpected exception!", e);
      result.failure = e.toString();
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(result);
    }
    return ResponseEntity.ok().body(result);
  }
  
  
  /**
   * Maps the path segment to node types by exact, case-sensitive match. Upper-case names select
   * one type, lower-case names select a group, and anything else throws IllegalArgumentException
   * with the segment as its message. Each call builds a fresh array, except "all", which returns
   * whatever values() gives.
   */
  NodeType[] type(String type)
  {
    switch (type)
    {
      case "CATEGORY":
        return new NodeType[] { NodeType.CATEGORY };
      case "COUNTRY":
        return new NodeType[] { NodeType.COUNTRY };
      case "STATE":
        return new NodeType[] { NodeType.STATE };
      case "CITY":
        return new NodeType[] { NodeType.CITY };
      case "DISTRICT":
        return new NodeType[] { NodeType.DISTRICT };
      case "REGION":
        return new NodeType[] { NodeType.REGION };
      case "MEDIA":
        return new NodeType[] { NodeType.MEDIA };
      case "PERSON":
        return new NodeType[] { NodeType.PERSON };
      case "ORGANIZATION":
        return new NodeType[] { NodeType.ORGANIZATION };
      case "GROUP":
        return new NodeType[] { NodeType.GROUP };
      case "EXHIBITION":
        return new NodeType[] { NodeType.EXHIBITION };
      case "CUSTOM":
        return new NodeType[] { NodeType.CUSTOM };
      case "PLACE":
        return new NodeType[] { NodeType.PLACE };
      case "VENUE":
        return new NodeType[] { NodeType.VENUE };
      case "LOCATION":
        return new NodeType[] { NodeType.LOCATION };
      case "SUBUNIT":
        return new NodeType[] { NodeType.SUBUNIT };
      case "EVENT":
        return new NodeType[] { NodeType.EVENT };
      case "DATE":
        return new NodeType[] { NodeType.DATE };
      case "all":
        // Returns every constant of the enum, in declaration order.
        return NodeType.values();
      // model and data together list the 18 single-type cases above, 6 plus 12, with no type in
      // both.
      case "model":
        return new NodeType[]
            {
                NodeType.CATEGORY,
                NodeType.COUNTRY,
                NodeType.STATE,
                NodeType.CITY,
                NodeType.DISTRICT,
                NodeType.REGION,
            };
      case "data":
        return new NodeType[]
            {
                NodeType.MEDIA,
                NodeType.PERSON,
                NodeType.ORGANIZATION,
                NodeType.GROUP,
                NodeType.EXHIBITION,
                NodeType.CUSTOM,
                NodeType.PLACE,
                NodeType.VENUE,
                NodeType.LOCATION,
                NodeType.SUBUNIT,
                NodeType.EVENT,
                NodeType.DATE,
            };
      // events, locations and extra each take four members of data, and together they cover all 12
      // of them exactly once.
      case "events":
        return new NodeType[]
            {
                NodeType.GROUP,
                NodeType.EXHIBITION,
                NodeType.EVENT,
                NodeType.DATE,
            };
      case "locations":
        return new NodeType[]
            {
                NodeType.PLACE,
                NodeType.VENUE,
                NodeType.LOCATION,
                NodeType.SUBUNIT,
            };
      case "extra":
        return new NodeType[]
            {
                NodeType.MEDIA,
                NodeType.PERSON,
                NodeType.ORGANIZATION,
                NodeType.CUSTOM,
            };
      // Case differences also land here, so "category" or "Model" are rejected.
      default:
        throw new IllegalArgumentException(type);
    }
  }
}
