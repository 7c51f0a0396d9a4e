package de.juplo.zalveria.api.model;

import de.juplo.zalveria.api.transport.TransportConfiguration;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One Model for each model URI that a configured source names; sources that share a model share
 * one instance.
 */
public class Models
{
  private final Map<URI, Model> models = new HashMap<>();


  public Models(Collection<TransportConfiguration> sources)
  {
    sources.forEach(config -> models.computeIfAbsent(config.getModel(), Model::new));
  }


  public Model getModel(URI uri)
  {
    Model model = models.get(uri);
    if (model == null)
      throw new IllegalArgumentException("Unknown model: " + uri);
    return model;
  }
}
