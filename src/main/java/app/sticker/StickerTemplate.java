/*
 * Loads a sticker template from a directory on disk or under the Android asset root. The
 * constructor first parses the picture template for source file name, animation frames, duration,
 * aspect ratio, centre and size, then the title XML for alias, SKU and types. loadDocument reads
 * fromAssets, so the constructor sets it before either load runs. Parse failures are printed and
 * sent to Analytics, leaving fields at their defaults. Because the title XML is read second, a
 * PIPTYPE of 4 replaces the file name taken from the picture template.
 */
package app.sticker;

import com.en.creative.video.editing.App;

import app.analytics2.Analytics;

import d.e.a.logging.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StickerTemplate implements Logger2{
	public String rootDir;
	public String dirName;
	public boolean fromAssets;
	public StickerTemplate(File file){
		this(file.getParent(),file.getName());
	}
	public static String pathOf(File stickerDir){
		// Joins parent and name the same way getDirPath joins rootDir and dirName, so these static
		// helpers give the same paths as the instance getters.
		return stickerDir.getParent()+ File.separator+stickerDir.getName();
	}
	public static String cltPathFor(File stickerDir){
		return pathOf(stickerDir)+File.separator+"TitleTemplate.clt";
	}
	public static String xmlPathFor(File stickerDir){
		return pathOf(stickerDir)+File.separator+"TitleTemplate.xml";
	}
	public float width;
	public float height;

	/**
	 * Only height changes; for example height 100 with ratio 0.5 becomes 50, and width stays as
	 * loaded.
	 */
	public void scaleHeight(float ratio) {
		height *= ratio;
	}

	public long animationDuration;
	public List<String> animationImages = new ArrayList<>();

	public long getAnimationDuration() {
		return animationDuration;
	}

	public List<String> getAnimationImages() {
		// Returns a fresh list, so changing the result leaves the template's own list as it was.
		List<String> copy = new ArrayList<>();
		copy.addAll(animationImages);
		return copy;
	}

	public float getCenterX() {
		return centerX;
	}

	public float centerX;

	public float getCenterY() {
		return centerY;
	}

	public float centerY;

	public final Document loadDocument(String fileName) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// Not every parser supports these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc;
		if(fromAssets){
			String filePath = (getDirPath() + "/" + fileName).replaceFirst("file:///android_asset/", "");
			InputStream open = App.getAppContext().getAssets().open(filePath);
			try {
				doc = builder.parse(open);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} finally {
				// The stream is closed whether parsing succeeds or throws; an asset that cannot be
				// opened throws before this try and reaches the caller's catch as an IOException.
				open.close();
			}
		}else{
			String dirPath = getDirPath();
			File xmlFile = new File(dirPath, fileName);
			// A missing file gives null, which both loaders treat as nothing to read, keeping the
			// defaults.
			if(!xmlFile.exists()){
				return null;
			}
			doc = builder.parse(xmlFile);
		}
		return doc;
	}

	/**
	 * 获取指定名称的 <code>element</code>
	 *
	 * @param parentElement 父 {@linkplain Element}对象
	 * @param elementPath   直接 element name
	 * @return {@link Element} null if not found
	 */
	public final Element getFirstElement(Element parentElement, String elementPath) {
		NodeList nl = parentElement.getElementsByTagName(elementPath);
		// getElementsByTagName searches all descendants in document order, not just direct
		// children; with no match item(0) is null and the caller's next access throws
		// NullPointerException, which the loaders catch.
		return (Element) nl.item(0);
	}

	public int aspectRatioX;
	public int aspectRatioY;
	public String alias;
	public String sku;
	public int pipType;
	public int titleType;

	public String getDirPath() {
		return rootDir +File.separator+ dirName;
	}

	public static final String CPT_FILE_NAME = "PinPTemplate.cpt";
	public static final String XML_FILE_NAME = "TitleTemplate.xml";
	public static final String CLT_FILE_NAME = "TitleTemplate.clt";

	public StickerTemplate(String rootDir,String dirName){
		this.rootDir = rootDir;
		this.dirName = dirName;
		// Must be set before the two loads below, since loadDocument picks assets or file system
		// from it.
		fromAssets = rootDir.contains("file:///android_asset/");
		loadPinTemplate(CPT_FILE_NAME);
		loadTitleXml(XML_FILE_NAME);
	}
	public int getAspectRatioY(){
		return aspectRatioY;
	}

	public String getFileName() {
		return fileName;
	}

	public String fileName = "";

	public String getAlias() {
		return alias;
	}

	public int getPipType() {
		return pipType;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public final void loadPinTemplate(String fileName){

		try {
			Document document = loadDocument(fileName);
			if(null == document) return;
			Element docElement = document.getDocumentElement();
			//<PictureList><MetaPicture><SourceList><MetaSource>
			NodeList picturesNodeList = docElement.getElementsByTagName("PictureList");

			// Scalar fields are overwritten on each pass, so the last PictureList wins, while
			// animationImages keeps growing across all of them.
			for(int i=0;i < picturesNodeList.getLength();i++){
				Element PictureListElement = (Element) picturesNodeList.item(i);

				Element metaPictureElement = getFirstElement(PictureListElement,"MetaPicture");
				Element SourceListElement = getFirstElement(metaPictureElement,"SourceList");
				Element MetaSourceElement = getFirstElement(SourceListElement,"MetaSource");

				String sourceFileName = MetaSourceElement.getAttribute("FileName");

				// Keeps the part after the last backslash: "C:\pics\star.png" gives "star.png";
				// with no backslash, or one only at index 0, fileName keeps its earlier value.
				int dirBegin = sourceFileName.lastIndexOf('\\');
				if (dirBegin > 0) {
					this.fileName = sourceFileName.substring(dirBegin + 1);
				}

				//动作贴纸
				int animationCount = getIntAttr(MetaSourceElement, "AnimationImgCount", 0);
				// The count only gates parsing; entries come from the comma list, blanks skipped,
				// so "a.png, ,b.png" adds two full paths under the template directory.
				if (animationCount > 0){
					String animationImgs = MetaSourceElement.getAttribute("AnimationImgList");
					if (!animationImgs.isEmpty()){
						String[] animationImgList = animationImgs.split(",");
						for (String animationImg : animationImgList) {
							String trim = animationImg.trim();
							if (trim.length() > 0){
								animationImages.add(getDirPath()+File.separator+trim);
							}
						}
					}
				}
				animationDuration = getLongAttr(MetaSourceElement,"AnimationDuration",0);

				aspectRatioX = getIntAttr(MetaSourceElement,"SrcAspectRatioX",0);
				aspectRatioY = getIntAttr(MetaSourceElement,"SrcAspectRatioY",0);

				Element Position1ListElement = getFirstElement(metaPictureElement,"Position1List");
				Element MetaPosition1Element = getFirstElement(Position1ListElement,"MetaPosition1");

				centerX = getFloatAttr(MetaPosition1Element,"CenterX",0);
				centerY = getFloatAttr(MetaPosition1Element,"CenterY",0);
				width = getFloatAttr(MetaPosition1Element,"Width",0);
				height = getFloatAttr(MetaPosition1Element,"Height",0);
			}
		} catch (ParserConfigurationException | SAXException | IOException | NullPointerException e) {
			e.printStackTrace();
			if (e instanceof SAXException){
				SAXException exception = new SAXException("Parse sticker cpt failed : " + getDirPath(), e);
				Analytics.logException(exception);
			}else {
				Analytics.logException(e);
			}
		}


	}

	public final float getFloatAttr(Element element,String attr,float defaultValue){
		String value = element.getAttribute(attr);
		// getAttribute returns an empty string for an absent attribute, which yields the default;
		// a non-numeric value throws NumberFormatException.
		return value.isEmpty()?defaultValue:Float.parseFloat(value);
	}

	public final int getIntAttr(Element element,String attr,int defaultValue){
		String value = element.getAttribute(attr);
		return value.isEmpty()?defaultValue:Integer.parseInt(value);
	}

	public final long getLongAttr(Element element,String attr,long defaultValue){
		String value = element.getAttribute(attr);
		return value.isEmpty()?defaultValue:Long.parseLong(value);
	}

	public int getAspectRatioX(){
		return aspectRatioX;
	}

	public final void loadTitleXml(String fileName){

		try {
			Document document = loadDocument(fileName);
			if(null == document) return;

			Element docElement = document.getDocumentElement();
			Element TEMPLATE_LIST = getFirstElement(docElement,"TEMPLATE_LIST");
			Element TEMPLATE = getFirstElement(TEMPLATE_LIST,"TEMPLATE");

			alias = TEMPLATE.getAttribute("ALIAS");
			sku = TEMPLATE.getAttribute("SKU");
			pipType = getIntAttr(TEMPLATE,"PIPTYPE",0);
			// Only PIPTYPE 4 takes FILENAME from the title XML, replacing any name derived from
			// the picture template.
			if(pipType == 4){
				this.fileName = TEMPLATE.getAttribute("FILENAME");
			}
			titleType = getIntAttr(TEMPLATE,"TITLETYPE",0);
		} catch (ParserConfigurationException | SAXException | IOException | NullPointerException e) {
			e.printStackTrace();
			if (e instanceof SAXException){
				SAXException exception = new SAXException("Parse sticker xml failed : " + getDirPath(), e);
				Analytics.logException(exception);
			}else {
				Analytics.logException(e);
			}
		}


	}

	public String getCltFilePath(){
		// Same path as cltPathFor gives for this template's directory.
		return getDirPath()+File.separator+StickerTemplate.CLT_FILE_NAME;
	}
	public String getXmlFilePath(){
		return getDirPath()+File.separator+StickerTemplate.XML_FILE_NAME;
	}

	@Override
	public String toString() {
		return getDirPath();
	}

	/**
	 * A fixed MIME type and getType's fixed 0 are the values every instance of this class reports.
	 */
	public String getMimeType(){
		return "image/sticker";
	}

	public int getType(){
		return 0;
	}
}
