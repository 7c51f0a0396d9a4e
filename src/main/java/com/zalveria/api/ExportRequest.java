/*
 * Carries one export call's source URI, configuration and prepared Model.Export into a query
 * lambda, which records any thrown error in exception.
 */
package com.zalveria.api;

import de.juplo.zalveria.api.model.Model;
import de.juplo.zalveria.api.transport.TransportConfiguration;

import java.net.URI;

class ExportRequest
{
  final URI uri;
  final TransportConfiguration config;
  final Model.Export export;

  Throwable exception;


  ExportRequest(URI uri, TransportConfiguration config, Model.Export export)
  {
    this.uri = uri;
    this.config = config;
    this.export = export;
  }
}
