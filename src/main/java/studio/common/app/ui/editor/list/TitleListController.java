package studio.common.app.ui.editor.list;

/**
 * The controller of the title panel's list of titles, which TitlePanel holds a reference to.
 */
public interface TitleListController {
}
