package de.juplo.zalveria.api.transport;

import java.net.URI;

/**
 * A restriction names no entry of the source. Unchecked, like Uri.InvalidUriException.
 */
public class NotFoundException extends RuntimeException
{
  public final URI uri;


  public NotFoundException(URI uri)
  {
    super("Not found: " + uri);
    this.uri = uri;
  }
}
