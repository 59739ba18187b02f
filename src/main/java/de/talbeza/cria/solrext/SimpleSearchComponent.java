/*
 * Solr search component that, in its process phase, replaces the request's main query with one
 * built from the "First" and "Second" parameters and replaces the filter list with one fixed term
 * filter. The query string is parsed with the parser named by defType, or Solr's default, and both
 * query and parser are stored on the response builder. The raw request parameters are then echoed
 * into the response under a fixed key.
 */
package de.talbeza.cria.solrext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * this experimental search component modifies the user query and the fq stuff
 * 
 */
public class SimpleSearchComponent extends SearchComponent {

	/**
	 * Identifier for "debug output" transport to response builder
	 */
	private final String TAG = "__simple_search_component__";

	/**
	 * Description, as returned by {@link #getDescription()}
	 */
	private final String DESCRIPTION = "Experimental SearchComponent that modifies the filter list";

	/**
	 * cvs revision, returned by {@link #getVersion()}
	 */
	private final String REF = "$Revision: 1.6 $";

	private static final Logger log = Logger.getLogger(SimpleSearchComponent.class);

	public String getDescription() {
		return DESCRIPTION;
	}

	public String getSource() {
		return null;
	}

	public String getSourceId() {
		return null;
	}

	public String getVersion() {
		return REF;
	}

	public void prepare(ResponseBuilder rb) throws IOException {
		/*
		 * nothing to do
		 */
		log.debug("[prepare]: nothing to be done");
	}

	public void process(ResponseBuilder rb) throws IOException {
		log.debug("[process]: Start");
		log.debug("[process]: query before = " + rb.getQuery().toString());
		SolrQueryRequest req = rb.req;
		SolrParams param = req.getParams();
		log.debug("[process]: Parameter \"First\" is: " + param.get("First"));
		String defType = param.get("defType");
		// A missing defType falls back to Solr's default query parser type rather than failing.
		defType = defType == null ? QParserPlugin.DEFAULT_QTYPE : defType;
		StringBuffer queryBuffer = new StringBuffer();
		// Missing parameters default to "plain" and "immo", so with no parameters the string is
		// type:"plain" to:"immo".
		queryBuffer.append("type" + ":" + quoteTerm(param.get("First", "plain")) + " ");
		queryBuffer.append("to" + ":" + quoteTerm(param.get("Second", "immo")));
		String queryString = queryBuffer.toString();
		try {
			// A parse failure is rethrown as a BAD_REQUEST error, so the client sees an invalid
			// request.
			QParser parser = QParser.getParser(queryString, defType, req);
			rb.setQuery(parser.getQuery());
			rb.setQparser(parser);
			log.debug("[process]: query = " + rb.getQuery().toString());
		} catch (ParseException e) {
			log.warn("[process]: ERROR building query");
			throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, e);
		}
		Term fq = new Term("from", "de");
		TermQuery tq = new TermQuery(fq);
		List<Query> filterList = new ArrayList<Query>(1);
		filterList.add(tq);
		// A new list is set, so any filter list the builder held before this component is
		// replaced, not extended.
		rb.setFilters(filterList);
		log.debug("[process]: Filter = " + rb.getFilters().get(0).toString());
		rb.rsp.add(TAG, rb.req.getParamString());
		log.debug("[process]: Done.");
	}

	/**
	 * Escapes query syntax characters and wraps the value in quotes, so an input like a b:c parses
	 * as one phrase on the field, never as a second field clause.
	 */
	private static String quoteTerm(String value) {
		return "\"" + QueryParser.escape(value) + "\"";
	}
}
