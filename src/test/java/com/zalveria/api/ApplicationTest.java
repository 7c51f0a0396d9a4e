/*
 * Sends HTTP requests through MockMvc to the running Spring context: uploads post an XML body to
 * an action and group path, and exports get a type path with an Accept header. Since one Storage
 * bean serves both sides, what a test uploads is what it reads back. clear() empties the default
 * source before each test, but the second source set up in the properties is not cleared. The
 * assertions check counts and order that follow from Storage, such as transitive restriction
 * matches and the rule that a failed upload changes nothing.
 */
package com.zalveria.api;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Runs the jobs of both controllers through the application as it is joined, over one store. A
 * second source is configured the way a command line adds one.
 */
@SpringBootTest(properties = {
    "zalveria.sources.second.source=urn:test:second",
    "zalveria.sources.second.model=urn:test:model" })
@AutoConfigureMockMvc
class ApplicationTest
{
  // Two countries, a state referring to each, and a city referring to each state, giving the ref
  // chains that the restriction tests walk.
  static final String MODEL = """
      <entries>
        <entry uri="urn:t:de" type="COUNTRY" name="Germany"/>
        <entry uri="urn:t:fr" type="COUNTRY" name="France"/>
        <entry uri="urn:t:hh" type="STATE" name="Hamburg"><ref uri="urn:t:de"/></entry>
        <entry uri="urn:t:idf" type="STATE" name="Ile-de-France"><ref uri="urn:t:fr"/></entry>
        <entry uri="urn:t:hamburg" type="CITY" name="Hamburg"><ref uri="urn:t:hh"/></entry>
        <entry uri="urn:t:paris" type="CITY" name="Paris"><ref uri="urn:t:idf"/></entry>
      </entries>""";
  // Continues the Hamburg chain: the hall refers to the city, the fair to the hall, and both dates
  // to the fair, so Day 1 reaches urn:t:de over five refs.
  static final String EVENTS = """
      <entries>
        <entry uri="urn:t:hall" type="VENUE" name="Hall"><ref uri="urn:t:hamburg"/></entry>
        <entry uri="urn:t:fair" type="EVENT" name="Fair"><ref uri="urn:t:hall"/></entry>
        <entry uri="urn:t:d1" type="DATE" name="Day 1" date="2027-03-01"><ref uri="urn:t:fair"/></entry>
        <entry uri="urn:t:d2" type="DATE" name="Day 2" date="2027-03-02"><ref uri="urn:t:fair"/></entry>
      </entries>""";

  @Autowired
  MockMvc mvc;


  /**
   * Each test starts from an empty default source.
   */
  @BeforeEach
  void clear() throws Exception
  {
    // The body has no entries, so this replace stores nothing and only removes.
    upload("/replace/all/", "<entries/>").andExpect(status().isOk());
  }


  @Test
  void uploadedEntriesAreExportedAsXmlAndJson() throws Exception
  {
    // Six are stored, one for each entry of MODEL.
    upload("/update/model/", MODEL).andExpect(xpath("/TransportResult/stored").string("6"));
    // Entries of types outside the path's group are left out.
    upload("/update/events/", EVENTS).andExpect(xpath("/TransportResult/stored").string("3"));

    // States come back in upload order, so entry[1] is Hamburg, whose ref is urn:t:de.
    export("/STATE/", MediaType.APPLICATION_XML)
        .andExpect(status().isOk())
        .andExpect(xpath("/entries/@model").string("urn:zalveria:model:default"))
        .andExpect(xpath("/entries/@types").string("STATE"))
        .andExpect(xpath("count(/entries/entry)").number(2.0))
        .andExpect(xpath("/entries/entry[1]/ref/@uri").string("urn:t:de"));
    // Day 1 comes before Day 2 because the entries map keeps insertion order.
    export("/DATE/", MediaType.APPLICATION_JSON)
        .andExpect(jsonPath("$.types").value(contains("DATE")))
        .andExpect(jsonPath("$.entries[*].date").value(contains("2027-03-01", "2027-03-02")))
        .andExpect(jsonPath("$.entries[0].refs").value(contains("urn:t:fair")));
    // The events upload counted 3 of its 4 entries, and this empty answer shows that the VENUE was
    // the one left out.
    export("/VENUE/", MediaType.APPLICATION_JSON).andExpect(jsonPath("$.entries").isEmpty());
    // A requested type outside the producible ones falls back to the default.
    export("/STATE/", MediaType.parseMediaType("application/xml;charset=UTF-8"))
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.types").value(contains("STATE")));
  }

  @Test
  void restrictionsAndDatesNarrowTheExport() throws Exception
  {
    // Unlike the events upload above, this one stores the VENUE too.
    upload("/update/model/", MODEL);
    upload("/update/all/", EVENTS);

    // A city belongs to its country through its state.
    export("/CITY/?restriction=urn:t:de", MediaType.APPLICATION_JSON)
        .andExpect(jsonPath("$.entries[*].uri").value(contains("urn:t:hamburg")));
    // The fair's chain runs hall, city Hamburg, state Hamburg, Germany and never reaches France.
    export("/EVENT/?restriction=urn:t:fr", MediaType.APPLICATION_JSON)
        .andExpect(jsonPath("$.entries").isEmpty());
    // Both dates reach Germany through the fair, and the date parameter keeps only Day 1.
    export("/DATE/?date=2027-03-01&restriction=urn:t:de", MediaType.APPLICATION_JSON)
        .andExpect(jsonPath("$.entries[*].uri").value(contains("urn:t:d1")));
    // Without a single location type, all three kinds are exported.
    export("/PLACE/", MediaType.APPLICATION_JSON)
        .andExpect(jsonPath("$.types").value(contains("LOCATION", "VENUE", "PLACE")))
        .andExpect(jsonPath("$.entries[*].uri").value(contains("urn:t:hall")));
    // The only location-like entry stored is the VENUE.
    export("/LOCATION/", MediaType.APPLICATION_JSON).andExpect(jsonPath("$.entries").isEmpty());
  }

  @Test
  void badRestrictionsAreClientErrors() throws Exception
  {
    upload("/update/model/", MODEL);

    // urn:t:nowhere is a valid URI but no stored entry, so select throws NotFoundException before
    // any entry is written, and the answer is 400.
    export("/CITY/?restriction=urn:t:nowhere", MediaType.APPLICATION_JSON)
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.failure").value("Invalid restriction: urn:t:nowhere (not found)"));
    // The spaces make URI parsing fail, so Uri.parse throws InvalidUriException, which also gives
    // 400.
    export("/STATE/?restriction=not a uri", MediaType.APPLICATION_XML)
        .andExpect(status().isBadRequest())
        .andExpect(xpath("/TransportResult/failure").string("Invalid restriction: not a uri (invalid URI)"));
  }

  @Test
  void replaceAndRemoveChangeOnlyWhatTheyName() throws Exception
  {
    upload("/update/model/", MODEL);

    // Removed is 2 for the two stored states and stored is 1 for Bremen; the cities keep their
    // refs to the removed states.
    upload("/replace/STATE/", "<entries><entry uri=\"urn:t:hb\" type=\"STATE\" name=\"Bremen\"/></entries>")
        .andExpect(xpath("/TransportResult/stored").string("1"))
        .andExpect(xpath("/TransportResult/removed").string("2"));
    export("/STATE/", MediaType.APPLICATION_JSON).andExpect(jsonPath("$.entries[*].uri").value(contains("urn:t:hb")));
    // Only STATE entries were replaced, so both countries remain.
    export("/COUNTRY/", MediaType.APPLICATION_JSON).andExpect(jsonPath("$.entries.length()").value(2));

    // France is stored and urn:t:x is not, so removed is 1.
    upload("/remove/all/", "<entries><entry uri=\"urn:t:fr\" type=\"COUNTRY\"/><entry uri=\"urn:t:x\" type=\"CITY\"/></entries>")
        .andExpect(xpath("/TransportResult/removed").string("1"));
    export("/COUNTRY/", MediaType.APPLICATION_JSON).andExpect(jsonPath("$.entries[*].uri").value(contains("urn:t:de")));
  }

  @Test
  void sourcesAndModelsAreChosenByParameter() throws Exception
  {
    upload("/update/model/?source=urn:test:second", MODEL);

    export("/COUNTRY/?source=urn:test:second", MediaType.APPLICATION_JSON)
        .andExpect(jsonPath("$.model").value("urn:test:model"))
        .andExpect(jsonPath("$.entries.length()").value(2));
    // With only a model given, the answer names that model but holds none of the second source's
    // two countries.
    export("/COUNTRY/?model=urn:test:model", MediaType.APPLICATION_JSON)
        .andExpect(jsonPath("$.model").value("urn:test:model"))
        .andExpect(jsonPath("$.entries").isEmpty());
    // An unknown source is answered with 404 on export but with 400 on upload.
    export("/COUNTRY/?source=urn:test:none", MediaType.APPLICATION_JSON)
        .andExpect(status().isNotFound())
        .andExpect(jsonPath("$.failure").value("unknown source: urn:test:none"));
    upload("/update/model/?source=urn:test:none", MODEL)
        .andExpect(status().isBadRequest())
        .andExpect(xpath("/TransportResult/failure").string("Unknown source: urn:test:none"));
  }

  @Test
  void failedUploadsChangeNothing() throws Exception
  {
    upload("/update/model/", MODEL);

    // This upload must fail with 500 and leave MODEL's six entries as they were.
    upload("/update/states/", MODEL)
        .andExpect(status().isInternalServerError())
        .andExpect(xpath("/TransportResult/failure").string("java.lang.IllegalArgumentException: states"));
    // Without the closing tag the reader hits end of input while parsing, before replace removes
    // anything.
    upload("/replace/all/", "<entries><entry uri=\"urn:t:x\" type=\"COUNTRY\"/>")
        .andExpect(status().isInternalServerError())
        .andExpect(content().string(containsString("EOF")));
    // Two countries remain, so neither failed upload changed the store.
    export("/COUNTRY/", MediaType.APPLICATION_JSON).andExpect(jsonPath("$.entries.length()").value(2));
  }


  // Every upload is sent as XML, the only body format that Storage reads.
  ResultActions upload(String path, String body) throws Exception
  {
    return mvc.perform(post(path).contentType(MediaType.APPLICATION_XML).content(body));
  }

  // Only the Accept header is set, which picks the export's format.
  ResultActions export(String path, MediaType accept) throws Exception
  {
    return mvc.perform(get(path).accept(accept));
  }
}
