package net.cyrenex.research.geo.tagging.services;

import java.util.ArrayList;
import java.util.List;

import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.taggers.ThirdCombinedNameTagger;

public class GeoTaggingService {
	public List<String> contents;
	public List<RenderrableGeoTag> geotags;
	private String errorMessage;
	
	public String response(){
		return errorMessage;
	}
	
	public void process(String url, String name){
		String html = TaggingUtils.fetchAsciiHTML(url);
		if(html==null){
			errorMessage = "This page cannot be processed.";
			return;
		}
		ThirdCombinedNameTagger tagger = 
				new ThirdCombinedNameTagger("geotagger", true);
		String ans = tagger.geotag(name, html);
		contents = tagger.getContents();
		geotags = new ArrayList<RenderrableGeoTag>();
		
		if(ans!=null && !ans.startsWith("No resolved toponym")){
			geotags.add(new RenderrableGeoTag(name, ans));
			errorMessage = null;
		} else {
			errorMessage = "No geotag was found for [" + name + "]";
		}
	}
	
	public static void main(String[] args){
		String url = "http://www.cbc.ca/news/canada/montreal/story/2013/08/24/quebec-montreal-maine-atlantic-railway-operations-resume.html";
		String name = "MM&A";
		GeoTaggingService gts = new GeoTaggingService();
		gts.process(url, name);
		if(gts.response()==null){
			for(String s: gts.contents) System.out.println(s);
			System.out.println();
			for(RenderrableGeoTag tag: gts.geotags){
				System.out.println(tag.getName() + ": " + tag.getGeotag());
			}
		} else {
			System.out.println(gts.response());
		}
		gts = new GeoTaggingService();
		gts.process(url, name);
		if(gts.response()==null){
			for(RenderrableGeoTag tag: gts.geotags){
				System.out.println(tag.getName() + ": " + tag.getGeotag());
			}
		} else {
			System.out.println(gts.response());
		}
	}
}
