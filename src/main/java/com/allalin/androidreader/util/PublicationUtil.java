package com.allalin.androidreader.util;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication holds one XML file per page size it was made for. These pick the file that fits
 * the screen best.
 */
public class PublicationUtil {

	/**
	 * The known publication sizes, width x height in landscape.
	 */
	public enum XmlTypes {
		IPAD("publication_1024x768.xml", 1024, 768, false),
		TABLET_LARGE("publication_2560x1600.xml", 2560, 1600, false),
		TABLET("publication_1280x800.xml", 1280, 800, false),
		PHONE("publication_480x320.xml", 480, 320, true);

		private final String filename;
		private final int width, height;
		private final boolean phone;

		XmlTypes(String filename, int width, int height, boolean phone) {
			this.filename = filename;
			this.width = width;
			this.height = height;
			this.phone = phone;
		}

		public String filename() {
			return filename;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public boolean isPhone() {
			return phone;
		}

		/**
		 * e.g. "2560x1600"
		 */
		public String getName() {
			return width + "x" + height;
		}
	}

	/**
	 * The type whose aspect ratio is closest to the screen's (long side over short side); on a tie
	 * the one whose width is closest to the screen's long side. Null for an empty list. A 320x470
	 * screen (1.47) picks 480x320 (1.5) over 1024x768 (1.33).
	 */
	public static XmlTypes determineBestFitPublicationXml(List<XmlTypes> types) {
		TMLog.ed(PublicationUtil.class, "determineBestFitPublicationXml");
		double longSide = Math.max(ReaderApplication.width, ReaderApplication.height);
		double shortSide = Math.min(ReaderApplication.width, ReaderApplication.height);
		double screenRatio = longSide / shortSide;
		XmlTypes best = null;
		double bestRatioDiff = 0, bestSizeDiff = 0;
		for (XmlTypes type : types) {
			double ratioDiff = Math.abs((double) type.getWidth() / type.getHeight() - screenRatio);
			double sizeDiff = Math.abs(type.getWidth() - longSide);
			if (best == null || ratioDiff < bestRatioDiff || (ratioDiff == bestRatioDiff && sizeDiff < bestSizeDiff)) {
				best = type;
				bestRatioDiff = ratioDiff;
				bestSizeDiff = sizeDiff;
			}
		}
		return best;
	}

	/**
	 * Picks the best fit among the XML files present (assets/magazine/ for magazine, otherwise
	 * through FileLocator) and sets the publication file name and the activity's XML size. With
	 * none present both stay as they are.
	 */
	public static void setCorrectXmlAndDimension() {
		TMLog.ed(PublicationUtil.class, "setCorrectXmlAndDimension");
		TwixlReaderAndroidActivity activity = ReaderApplication.readeractivity;
		List<XmlTypes> found = new ArrayList<XmlTypes>();
		for (XmlTypes type : XmlTypes.values()) {
			if (ReaderApplication.appType == Publication.Type.magazine) {
				try {
					ReaderApplication.getAppContext().getAssets().open("magazine/" + type.filename()).close();
					found.add(type);
				} catch (Exception e) {
					TMLog.d(PublicationUtil.class, "No " + type.filename() + " in assets");
				}
			} else if (FileLocator.getPathForUrl(type.filename(), activity, 0, 0, 0, false).exists()) {
				found.add(type);
			}
		}
		XmlTypes best = determineBestFitPublicationXml(found);
		if (best != null) {
			TwixlReaderAndroidActivity.publicationFilename = best.filename();
			activity.setDimensions(best.getWidth(), best.getHeight());
		}
	}

	/**
	 * The type matching the activity's XML size, or null when none does.
	 */
	public static XmlTypes getPublicationXmlType() {
		TMLog.ed(PublicationUtil.class, "getPublicationXmlType");
		TwixlReaderAndroidActivity activity = ReaderApplication.readeractivity;
		if (activity != null) {
			for (XmlTypes type : XmlTypes.values()) {
				if (type.getWidth() == activity.xmlWidth && type.getHeight() == activity.xmlHeight) {
					return type;
				}
			}
		}
		return null;
	}
}
