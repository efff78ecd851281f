/*
 * A text leaf of the DOM tree that runs named-entity tagging on its text as soon as it is built.
 * The constructor splits the entity name into tokens and classifies the text into sentences with
 * BaseTagger's shared classifier. BaseTagger.annotate fills per-sentence entity and toponym spans,
 * and BaseTagger.sequentialize writes the flat token list and both offset lists that the getters
 * return.
 */
package net.cyrenex.research.geo.tagging;

import edu.stanford.nlp.ling.CoreLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import net.cyrenex.research.geo.tagging.taggers.BaseTagger;

public class DOMTextNode extends DOMNode
{
	private String text;
	private String entity;
	private List<String> entityTokens;
	
	/**
	 * Half-open character range of this text inside DOMTreeAnalyzer's fullText; both stay null
	 * until buildTree sets them.
	 */
	private Integer startIndex;
	private Integer endIndex;
	
	private List<CoreLabel> tokens;
	private List<AbstractMap.SimpleEntry<Integer, Integer>> entityOffsets;
	private List<AbstractMap.SimpleEntry<Integer, Integer>> toponymOffsets;
	
	public DOMTextNode(String text, String entity) {
		super();
		this.text = text;
		this.entity = entity;
		this.entityTokens = TaggingUtils.separateNameTokens(entity);
		
		List<List<CoreLabel>> sents = BaseTagger.classifier.classify(text);
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entTmp = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		List<List<AbstractMap.SimpleEntry<Integer, Integer>>> tpoTmp = new ArrayList<List<AbstractMap.SimpleEntry<Integer, Integer>>>();
		BaseTagger.annotate(sents, entityTokens, entTmp, tpoTmp);
		tokens = new ArrayList<CoreLabel>();
		entityOffsets = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>(); 
		toponymOffsets = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
		BaseTagger.sequentialize(sents, entTmp, tpoTmp, tokens, entityOffsets, toponymOffsets);
		// This count is what DOMTreeBuilder.calcTokens sums and DOMTree.distance reads.
		setTotalTokens(tokens.size());
		
		entTmp = null;
		tpoTmp = null;
		sents = null;
	}
	
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	public List<String> getEntityTokens() {
		return entityTokens;
	}
	public void setEntityTokens(List<String> entityTokens) {
		this.entityTokens = entityTokens;
	}
	public List<AbstractMap.SimpleEntry<Integer, Integer>> getEntityOffsets() {
		return entityOffsets;
	}
	public void setEntityOffsets(List<AbstractMap.SimpleEntry<Integer, Integer>> entityOffsets) {
		this.entityOffsets = entityOffsets;
	}
	public List<AbstractMap.SimpleEntry<Integer, Integer>> getToponymOffsets() {
		return toponymOffsets;
	}
	public void setToponymOffsets(
			List<AbstractMap.SimpleEntry<Integer, Integer>> toponymOffsets) {
		this.toponymOffsets = toponymOffsets;
	}
	public List<CoreLabel> getTokens() {
		return tokens;
	}
	public void setTokens(List<CoreLabel> tokens) {
		this.tokens = tokens;
	}
	
	public String getText() {
		return text;
	}
	/**
	 * Only the stored text changes; tokens, offsets and the token count keep the values computed
	 * from the constructor's text.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("[").append(text).append("]").toString();
	}

	public Integer getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

	public Integer getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(Integer endIndex) {
		this.endIndex = endIndex;
	}
	
}
