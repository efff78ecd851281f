/*
 * Serializable record of one crawled page: its id, the entity it is about, its HTML, URL,
 * ground-truth places and the string kept as original. Entity and filename are the only mutable
 * fields. Filename is set only through setFilename, so it is null after construction.
 */
package net.cyrenex.research.geo.tagging;

import java.io.Serializable;
import java.util.List;

public class WebPage implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String entity;
	private String html;
	private String url;
	private List<String> groundTruth;
	private String original;
	private String filename;

	public WebPage(int id, String entity, String html, String url, List<String> groundTruth, String original) {
		this.id = id;
		this.entity = entity;
		this.html = html;
		this.url = url;
		this.groundTruth = groundTruth;
		this.original = original;
	}

	public int getId() {
		return id;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getHtml() {
		return html;
	}

	public List<String> getGroundTruth() {
		return groundTruth;
	}

	public String getOriginal() {
		return original;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
