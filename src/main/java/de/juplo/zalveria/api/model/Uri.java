package de.juplo.zalveria.api.model;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Parses the URIs that a client hands in as strings, such as restrictions.
 */
public class Uri
{
  public static URI parse(String uri) throws InvalidUriException
  {
    try
    {
      return new URI(uri);
    }
    catch (URISyntaxException e)
    {
      throw new InvalidUriException(uri);
    }
  }


  /**
   * Keeps the string as it was given, so that an answer can name it. Unchecked, since only the
   * methods that take restrictions throw it.
   */
  public static class InvalidUriException extends RuntimeException
  {
    public final String uri;


    public InvalidUriException(String uri)
    {
      super("Invalid URI: " + uri);
      this.uri = uri;
    }
  }
}
