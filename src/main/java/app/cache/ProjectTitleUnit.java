/*
 * Captures a StickerTemplate's alias, folder and image file name at construction, so paths can be
 * rebuilt without keeping the template. Both paths join folderPath with File.separator; for
 * example, "/t" and "a.png" give "/t/a.png".
 */
package app.cache;

import app.sticker.StickerTemplate;

import java.io.File;

public class ProjectTitleUnit extends TimedItem {
    public final String folderPath;
    public final String imageFileName;

    public ProjectTitleUnit(StickerTemplate template) {
        super(template.getAlias());
        folderPath = template.getDirPath();
        imageFileName = template.getFileName();
    }

    public final String getFilePath() {
        return folderPath + File.separator + imageFileName;
    }

    public final String getTemplateXmlPath() {
        return folderPath + File.separator + "TitleTemplate.xml";
    }
}
