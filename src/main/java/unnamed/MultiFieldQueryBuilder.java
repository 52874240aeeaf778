/*
 * Turns one user query into Lucene queries that run across a fixed list of fields, adding a
 * per-field weight when one is given. buildSlopQuery and buildFuzzyQuery combine per-field
 * subqueries with SHOULD, so a match in any field counts. Inside one field, the slop and exact
 * builders split the text on spaces and require every part. A part with one term becomes a term
 * query, and a part with several terms becomes an ordered span query whose allowed gap grows with
 * the number of terms. The mapping from term count to gap is read from configuration once per
 * class load and is shared by all instances.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

/**
 * 基础多字段query解析器
 */
public class MultiFieldQueryBuilder {
    private static final String TAG = "HwMultiFieldQueryParser";

    /**
     * Keys are term counts starting at 2, and values are the span slop for that count; built once
     * when the class is loaded.
     */
    private static final HashMap<Integer, Integer> slopMap = loadSlopMap();

    /**
     * A private copy of the constructor array, so later changes to the caller's array do not alter
     * the fields searched.
     */
    private String[] fields = null;

    private final Analyzer analyzer;

    private final Map<String, Float> boosts;

    /**
     * False when no boosts map was given; then every field clause is added without a weight.
     */
    private final boolean hasBoosts;

    public MultiFieldQueryBuilder(String[] fields, Analyzer analyzer, Map<String, Float> boosts) {
        this.fields = new String[fields.length];
        System.arraycopy(fields, 0, this.fields, 0, fields.length);

        this.boosts = boosts;
        this.hasBoosts = boosts != null;
        this.analyzer = analyzer;
    }

    /**
     * build fuzzy query for each field using query parser
     *
     * @param queryText User query content
     * @return fuzzy query
     */
    public BooleanQuery buildFuzzyQuery(String queryText) {
        // A null or empty field list returns an empty BooleanQuery, which matches nothing.
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        if (fields == null || fields.length == 0) {
            return finalQuery.build();
        }
        for (String field : fields) {
            Query query;
            try {
                query = parseFieldQuery(queryText, field);
                if (query == null) {
                    continue;
                }
            } catch (ParseException e) {
                // A field whose parse fails is logged with the query anonymized and then skipped,
                // so the other fields still contribute clauses.
                DSLog.et(TAG, "createFuzzyQuery has exception, userQuery: %s, field: %s, errMsg: %s",
                        DeviceNameUtils.anonymize(queryText), field, e.getMessage());
                continue;
            }
            if (!hasBoosts) {
                finalQuery.add(query, BooleanClause.Occur.SHOULD);
            } else {
                Float boost = boosts.get(field);
                // A weight is applied only when it differs from 1.0 by more than 1e-6, because a
                // weight of 1.0 leaves the score unchanged; for example 100 is wrapped and 1.0 is
                // added plain.
                if (boost != null && Math.abs(boost - 1.0f) > 1e-6f) {
                    finalQuery.add(new BoostQuery(query, boost), BooleanClause.Occur.SHOULD);
                } else {
                    finalQuery.add(query, BooleanClause.Occur.SHOULD);
                }
            }
        }
        return finalQuery.build();
    }

    public Query parseFieldQuery(String queryText, String field) throws ParseException {
        QueryParser parser = new QueryParser(field, analyzer);
        // With OR as the default, "red apple" matches a field holding either word; the classic
        // parser throws ParseException on bad syntax such as an unclosed quote.
        parser.setDefaultOperator(QueryParser.Operator.OR);
        return parser.parse(queryText);
    }

    /**
     * build phrase query for each field using query parser
     *
     * @param queryText User query content
     * @return phrase query
     */
    public BooleanQuery buildAndQuery(String queryText) {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        if (fields == null || fields.length == 0) {
            return finalQuery.build();
        }
        for (String field : fields) {
            Query query = createPhraseQuery(queryText, field);
            if (!hasBoosts) {
                finalQuery.add(query, BooleanClause.Occur.SHOULD);
            } else {
                Float boost = boosts.get(field);
                if (boost != null && Math.abs(boost - 1.0f) > 1e-6f) {
                    finalQuery.add(new BoostQuery(query, boost), BooleanClause.Occur.SHOULD);
                } else {
                    finalQuery.add(query, BooleanClause.Occur.SHOULD);
                }
            }
        }
        return finalQuery.build();
    }

    /**
     * Analyzes the text into terms and builds a phrase query whose slop of Integer.MAX_VALUE lets
     * the terms sit at any distance from each other in the field.
     */
    public Query createPhraseQuery(String queryText, String field) {
        QueryParser parser = new QueryParser(field, analyzer);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        return parser.createPhraseQuery(field, queryText, Integer.MAX_VALUE);
    }

    // Every space-separated part must match; the terms of a part must appear in order with no gap.
    public BooleanQuery buildExactQuery(String queryText, String field) {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        // Splitting on a single space yields empty pieces for repeated spaces; these tokenize to
        // an empty list and are skipped.
        String[] subQuery = queryText.trim().split(" ");
        for (String subQueryItem : subQuery) {
            String query = subQueryItem.trim();
            List<String> terms = tokenize(query, field, analyzer);
            if (CollectionUtils2.isEmpty(terms)) {
                continue;
            }
            if (terms.size() == 1) {
                // A slop of 0 below requires the terms to be adjacent and in order.
                finalQuery.add(buildTermQuery(field, terms.get(0)), BooleanClause.Occur.MUST);
            } else {
                finalQuery.add(buildOrderedSpanQuery(field, terms, 0), BooleanClause.Occur.MUST);
            }
        }
        return finalQuery.build();
    }

    /**
     * Build phrase queries with variable slop between terms
     * default config: 2 ~ 3 terms in a sub-query get slop 0, 4 ~ 5 get slop 2,
     * 6 ~ 7 get slop 3, 8 ~ 9 get slop 4
     */
    public BooleanQuery buildSlopQuery(String queryText) {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        if (fields == null || fields.length == 0) {
            return finalQuery.build();
        }
        for (String field : fields) {
            BooleanQuery query = buildSlopFieldQuery(queryText, field);
            if (!hasBoosts) {
                finalQuery.add(query, BooleanClause.Occur.SHOULD);
            } else {
                Float boost = boosts.get(field);
                if (boost != null && Math.abs(boost - 1.0f) > 1e-6f) {
                    finalQuery.add(new BoostQuery(query, boost), BooleanClause.Occur.SHOULD);
                } else {
                    finalQuery.add(query, BooleanClause.Occur.SHOULD);
                }
            }
        }
        return finalQuery.build();
    }

    /**
     * Build phrase queries with variable slop between terms
     */
    public BooleanQuery buildSlopFieldQuery(String queryText, String field) {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        // Example: "red apple" with a word analyzer gives two parts of one term each, so there are
        // two MUST term queries; a part the analyzer cuts into 4 terms gets slop 2 under the
        // default map.
        String[] subQuery = queryText.trim().split(" ");
        for (String subQueryItem : subQuery) {
            String query = subQueryItem.trim();
            List<String> terms = tokenize(query, field, analyzer);
            // If every part is empty, the result is an empty BooleanQuery that matches nothing in
            // this field.
            if (CollectionUtils2.isEmpty(terms)) {
                continue;
            }
            if (terms.size() == 1) {
                finalQuery.add(buildTermQuery(field, terms.get(0)), BooleanClause.Occur.MUST);
            } else {
                int slop = resolveSlop(terms);
                finalQuery.add(buildOrderedSpanQuery(field, terms, slop), BooleanClause.Occur.MUST);
            }
        }
        return finalQuery.build();
    }

    /**
     * Ordered means the terms must occur in list order, and slop is the number of extra positions
     * allowed between them; callers pass only lists of two or more terms, so the exception is
     * never reached from this class.
     */
    private SpanNearQuery buildOrderedSpanQuery(String field, List<String> terms, int slop) {
        if (CollectionUtils2.isEmpty(terms) || terms.size() < 2) {
            throw new IllegalArgumentException("Build ordered span near query, less than 2 terms");
        }
        final SpanNearQuery.Builder spanNearQueryBuilder = SpanNearQuery.newOrderedNearQuery(field);
        for (String term : terms) {
            spanNearQueryBuilder.addClause(new SpanTermQuery(new Term(field, term)));
        }
        spanNearQueryBuilder.setSlop(slop);
        return spanNearQueryBuilder.build();
    }

    private TermQuery buildTermQuery(String field, String term) {
        return new TermQuery(new Term(field, term));
    }

    private static HashMap<Integer, Integer> loadSlopMap() {
        // Position i of the comma list gives the slop for i+2 terms, so "0,0,2,2,3,3,4,4" maps
        // 2→0, 3→0, 4→2, 5→2, 6→3, 7→3, 8→4 and 9→4.
        String config = ConfigCenter.loadConfigs().getString("slopConfig", "0,0,2,2,3,3,4,4");
        if (TextUtils.isEmpty(config)) {
            return defaultSlopMap();
        }
        String[] slopCfgs = config.split(",");
        HashMap<Integer, Integer> parsedConfig = new HashMap<>(slopCfgs.length);
        for (int i = 0; i < slopCfgs.length; i++) {
            try {
                int slop = Integer.parseInt(slopCfgs[i]);
                // 第一个配置对应两个term的slop
                parsedConfig.put(i + 2, slop);
            } catch (NumberFormatException e) {
                DSLog.et(TAG, "parseSlopConfig has exception, config: %s, errMsg: %s", config, e.getMessage());
                // One entry that is not a number discards the whole configured list in favour of
                // the defaults, not just that entry.
                return defaultSlopMap();
            }
        }
        return parsedConfig;
    }

    /**
     * Holds the same mapping as the default config string.
     */
    private static HashMap<Integer, Integer> defaultSlopMap() {
        HashMap<Integer, Integer> defaultSlops = new HashMap<>(5);
        defaultSlops.put(2, 0);
        defaultSlops.put(3, 0);
        defaultSlops.put(4, 2);
        defaultSlops.put(5, 2);
        defaultSlops.put(6, 3);
        defaultSlops.put(7, 3);
        defaultSlops.put(8, 4);
        defaultSlops.put(9, 4);
        return defaultSlops;
    }

    private int resolveSlop(List<String> terms) {
        if (CollectionUtils2.isEmpty(terms) || terms.size() == 1) {
            return 0;
        }
        // Used only for term counts missing from the map, such as 10 or more terms under the
        // default map; it is read on every call.
        int defaultVal = ConfigCenter.loadConfigs().getInt("maxPhraseSlop", 6);
        int termSize = terms.size();
        return slopMap.getOrDefault(termSize, defaultVal);
    }

    public List<String> tokenize(String sentence, String field, Analyzer analyzer) {
        // An empty sentence produces no tokens, and the caller then skips that part.
        if (TextUtils.isEmpty(sentence)) {
            return Collections.emptyList();
        }
        // A single character is returned as-is without going through the analyzer, so it is not
        // normalized or filtered.
        if (sentence.length() == 1) {
            return Collections.singletonList(sentence);
        }
        List<String> tokens = new ArrayList<>(8);
        TokenStream stream = null;
        try {
            stream = analyzer.tokenStream(field, new StringReader(sentence));
            // The TokenStream contract requires reset() before the first incrementToken().
            stream.reset();
            CharTermAttribute cta = stream.addAttribute(CharTermAttribute.class);
            while (stream.incrementToken()) {
                tokens.add(cta.toString());
            }
        } catch (RuntimeException | IOException e) {
            // On failure the tokens gathered so far are still returned, so a part may be matched
            // on a partial term list.
            DSLog.et(TAG, "tokenize sentence error, sentence: %s, errMsg: %s",
                    DeviceNameUtils.anonymize(sentence), e.getMessage());
        } finally {
            // Closing the stream in finally lets the analyzer hand out a new stream for the next
            // call even after an error.
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DSLog.et(TAG, "tokenize sentence meets IOException, sentence: %s, errMsg: %s",
                            DeviceNameUtils.anonymize(sentence), e.getMessage());
                }
            }
        }
        return tokens;
    }
}
