package de.juplo.zalveria.api.transport;

import java.net.URI;

/**
 * One configured source and the model that its data is exported in. A bean with setters, so that
 * it can be bound from the settings.
 */
public class TransportConfiguration
{
  private URI source;
  private URI model;


  public URI getSource()
  {
    return source;
  }

  public void setSource(URI source)
  {
    this.source = source;
  }

  public URI getModel()
  {
    return model;
  }

  public void setModel(URI model)
  {
    this.model = model;
  }
}
