/*
 * Reads the publication XML on an AsyncTask, from the assets for magazine builds and through
 * FileLocator otherwise. doInBackground builds a Publication and a list of Articles into instance
 * fields only. onPostExecute, on the main thread, publishes both to the activity's static fields,
 * resets the article-to-page map and starts rendering, or shows an alert if parsing failed. Model
 * objects are filled by reflection: fill copies attributes onto public fields, and addChildren
 * maps child tags through ELEMENTS and LISTS to a class and to a list field of the parent.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseIntArray;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.PageElement;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the publication XML off the main thread into publicationsettings and articles, then
 * renders it. Every attribute sets the model field of the same name; every child element is added
 * to its parent's list of that kind (see ELEMENTS).
 */
public class PublicationParsingTask extends AsyncTask<Context, Void, Boolean> {

	/** Child element name → model class and the parent's list field it goes to. */
	private static final Map<String, Class<?>> ELEMENTS = new HashMap<String, Class<?>>();
	/**
	 * Keyed by the same tag names as ELEMENTS; each value must be the exact name of a public List
	 * field on the parent, since it is looked up with getField.
	 */
	private static final Map<String, String> LISTS = new HashMap<String, String>();

	static {
		element("button", TMButton.class, "buttons");
		element("action", Action.class, "actions");
		element("movie", Movie.class, "movies");
		element("sound", Sound.class, "sounds");
		element("webviewer", Webviewer.class, "webviewers");
		element("imagesequence", ImageSequence.class, "imagessequences");
		// Tags mapped to String are stored as their trimmed text content rather than as a model
		// object.
		element("image", String.class, "images");
		element("scrollable", Scrollable.class, "scrollables");
		element("multistate", Multistate.class, "multistates");
		element("state", String.class, "states");
	}

	private final TwixlReaderAndroidActivity activity;
	private final String publicationFilename;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
	 * main thread.
	 */
	private Publication publication;
	private ArrayList<Article> articles;

	public PublicationParsingTask(TwixlReaderAndroidActivity activity, String publicationFilename) {
		TMLog.ed(getClass(), "PublicationParsingTask");
		this.activity = activity;
		this.publicationFilename = publicationFilename;
	}

	private static void element(String name, Class<?> type, String list) {
		TMLog.ed(PublicationParsingTask.class, "element");
		ELEMENTS.put(name, type);
		LISTS.put(name, list);
	}

	@Override
	protected Boolean doInBackground(Context... params) {
		TMLog.ed(getClass(), "doInBackground");
		try {
			InputStream in;
			if (ReaderApplication.appType == Publication.Type.magazine) {
				in = ReaderApplication.getAppContext().getAssets().open("magazine/" + publicationFilename);
			} else {
				in = new FileInputStream(FileLocator.getPathForUrl(publicationFilename, activity, 0, 0, 0, false));
			}
			Element root;
			try {
				// The finally block closes the stream whether or not parsing throws.
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}

			publication = new Publication();
			// Root attributes are read first, so horizontalOnly is known before the articles are
			// built.
			fill(publication, root);
			articles = new ArrayList<Article>();
			// Only direct article children of the root are read, in document order.
			for (Element articleElement : children(root, "article")) {
				Article article = new Article();
				fill(article, articleElement);
				addPages(article.portraitPages, articleElement, "portrait");
				addPages(article.landscapePages, articleElement, "landscape");
				if (publication.isHorizontalOnly()) {
					splitPages(article);
				} else {
					articles.add(article);
				}
			}
			return true;
		} catch (Exception e) {
			TMLog.e(getClass(), "Failed to read publication " + publicationFilename, e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		TMLog.ed(getClass(), "onPostExecute");
		// On failure the static fields keep their earlier values.
		if (!success) {
			activity.showAlert("The publication could not be opened.", true);
			return;
		}
		TwixlReaderAndroidActivity.publicationsettings = publication;
		TwixlReaderAndroidActivity.articles = articles;

		// Every article starts at its first page.
		ReaderApplication.articlemap = new SparseIntArray();
		for (int i = 0; i < articles.size(); i++) {
			// Maps each article index to its current page, which starts at 0.
			ReaderApplication.articlemap.put(i, 0);
		}

		// The settings may change the scale (status bar) and the allowed orientations.
		activity.calculateScaleAndOffset();
		// Orientation and scale are updated before renderXML lays out the pages.
		Util.resetSensorToOrientation(activity);
		activity.renderXML();
	}

	private void addPages(ArrayList<Page> pages, Element articleElement, String orientation) throws Exception {
		TMLog.ed(getClass(), "addPages");
		// Pages of several portrait or landscape elements are appended in order; pages get
		// inScrollable false.
		for (Element orientationElement : children(articleElement, orientation)) {
			for (Element pageElement : children(orientationElement, "page")) {
				Page page = new Page();
				fill(page, pageElement);
				addChildren(page, pageElement, false);
				pages.add(page);
			}
		}
	}

	/**
	 * Horizontal-only publications store each page as its own article named name + "_" + (page +
	 * 1000), page being 1-based.
	 */
	private void splitPages(Article article) {
		TMLog.ed(getClass(), "splitPages");
		// The longer orientation sets the count, e.g. 3 portrait and 2 landscape pages give 3
		// articles, the last with no landscape page.
		int count = Math.max(article.portraitPages.size(), article.landscapePages.size());
		for (int i = 0; i < count; i++) {
			Article pageArticle = new Article();
			// For article "Intro", i 0 gives "Intro_1001".
			pageArticle.name = article.name + "_" + (i + 1001);
			pageArticle.backgroundMusic = article.backgroundMusic;
			if (i < article.portraitPages.size()) {
				pageArticle.portraitPages.add(article.portraitPages.get(i));
			}
			if (i < article.landscapePages.size()) {
				pageArticle.landscapePages.add(article.landscapePages.get(i));
			}
			articles.add(pageArticle);
		}
	}

	/**
	 * Adds each known child element to the parent's list of its kind, recursively. The elements
	 * of a scrollable are marked as inside it.
	 */
	@SuppressWarnings("unchecked")
	private void addChildren(Object parent, Element parentElement, boolean inScrollable) throws Exception {
		TMLog.ed(getClass(), "addChildren");
		for (Element child : children(parentElement, null)) {
			Class<?> type = ELEMENTS.get(child.getTagName());
			// An unknown tag is skipped with its whole subtree.
			if (type == null) {
				TMLog.w(getClass(), "Unknown element " + child.getTagName());
				continue;
			}
			Object item;
			if (type == String.class) {
				item = child.getTextContent().trim();
			} else {
				// Each model class needs an accessible no-argument constructor.
				item = type.getDeclaredConstructor().newInstance();
				fill(item, child);
				if (item instanceof PageElement) {
					((PageElement) item).inScrollable = inScrollable;
				}
				// Once inside a scrollable, every descendant is marked, while the scrollable keeps
				// its parent's flag. The item is added to its list only after its own children are
				// filled.
				addChildren(item, child, inScrollable || item instanceof Scrollable);
			}
			((List<Object>) parent.getClass().getField(LISTS.get(child.getTagName())).get(parent)).add(item);
		}
	}

	/**
	 * Sets each attribute on the public field of the same name, converted to the field's type.
	 */
	private void fill(Object target, Element element) throws Exception {
		TMLog.ed(getClass(), "fill");
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			String value = attribute.getNodeValue().trim();
			Field field;
			try {
				// getField sees only public fields, inherited ones included, so x, y, w and h of
				// PageElement are set this way.
				field = target.getClass().getField(attribute.getNodeName());
			} catch (NoSuchFieldException e) {
				TMLog.w(getClass(), "Unknown attribute " + attribute.getNodeName() + " on " + element.getTagName());
				continue;
			}
			Class<?> type = field.getType();
			if (type == double.class) {
				field.setDouble(target, Double.parseDouble(value));
			} else if (type == float.class) {
				field.setFloat(target, Float.parseFloat(value));
			} else if (type == int.class) {
				// "1.0" on an int field throws and fails the whole parse.
				field.setInt(target, Integer.parseInt(value));
			} else if (type == boolean.class) {
				// parseBoolean gives true only for "true", in any case, so "yes" or "1" gives
				// false.
				field.setBoolean(target, Boolean.parseBoolean(value));
			} else {
				field.set(target, value);
			}
		}
	}

	/**
	 * The child elements with the given name, or all of them for null.
	 */
	private static List<Element> children(Element parent, String name) {
		TMLog.ed(PublicationParsingTask.class, "children");
		List<Element> result = new ArrayList<Element>();
		// Walks only direct children; text and comment nodes are skipped.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || ((Element) node).getTagName().equals(name))) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
