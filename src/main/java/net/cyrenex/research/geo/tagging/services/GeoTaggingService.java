/*
 * Fetches a page by URL and geotags it. Results go into the public fields contents and geotags,
 * and any failure text goes into errorMessage, which response() returns as null on success. One
 * process overload resolves a single given name with a combined-name tagger. The other tags every
 * organisation or person name on the page with the selective tagger. Call a process method before
 * reading the fields.
 */
package net.cyrenex.research.geo.tagging.services;

import java.util.ArrayList;
import java.util.List;

import net.cyrenex.research.geo.tagging.TaggingException;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.taggers.SelectiveTagger;
import net.cyrenex.research.geo.tagging.taggers.ThirdCombinedNameTagger;

public class GeoTaggingService {
	
	/**
	 * Null means the last process call succeeded. An early return on a failed fetch leaves
	 * contents and geotags from any earlier call untouched.
	 */
	private String errorMessage;
	public List<String> contents;
	public List<RenderrableGeoTag> geotags;
	
	public String response(){
		return errorMessage;
	}
	
	public void process(String url, String name){
		String html = TaggingUtils.fetchAsciiHTML(url);
		if(html==null){
			errorMessage = "This page cannot be processed.";
			return;
		}
		
		ThirdCombinedNameTagger tagger = new ThirdCombinedNameTagger("geotagger", true);
		String ans = tagger.geotag(name, html);
		contents = tagger.getContents();
		geotags = new ArrayList<RenderrableGeoTag>();
		// An answer that is null or starts with this prefix counts as no result, so geotags stays
		// empty.
		if (ans == null || ans.startsWith("No resolved toponym")) {
			errorMessage = "No geotag was found for [" + name + "]";
		} else {
			geotags.add(new RenderrableGeoTag(name, ans));
			errorMessage = null;
		}
	}
	
	public void process(String url){
		String html = TaggingUtils.fetchAsciiHTML(url);
		if(html==null){
			errorMessage = "This page cannot be processed.";
			return;
		}
		
		SelectiveTagger tagger = new SelectiveTagger("selective tagger", true);
		try {
			tagger.initHTML(html);
		} catch (TaggingException e) {
			e.printStackTrace();
			errorMessage = "This page cannot be processed";
			return;
		}
		contents = tagger.getContents();
		geotags = tagger.selectiveTag();
		errorMessage = null;
	}
	
	public static void main(String[] args){
		String url = "http://www.cbc.ca/news/canada/montreal/story/2013/08/24/quebec-montreal-maine-atlantic-railway-operations-resume.html";
		String name = "MM&A";
		GeoTaggingService gts = new GeoTaggingService();
		gts.process(url);
		if(gts.response()==null){
			for(RenderrableGeoTag tag : gts.geotags){
				System.out.println(tag.getName() + ": " + tag.getGeotag());
			}
		}else{
			System.out.println(gts.response());
		}
	}
}
