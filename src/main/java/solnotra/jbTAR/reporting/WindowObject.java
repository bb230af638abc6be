package solnotra.jbTAR.reporting;

import solnotra.zpe.core.ZPEGlobalFunction;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * The report builder window as a macro sees it, under the name "window".
 * <ul>
 *   <li>get_title() - the sheet's name, as the title bar shows it</li>
 *   <li>set_title(text) - renames the sheet in the title bar (the name a save uses)</li>
 * </ul>
 */
public class WindowObject extends ZPEObject {

    private final ReportBuilderMain window;

    public WindowObject(ZPERuntimeEnvironment z, ZPEGlobalFunction parent, ReportBuilderMain window) {
        super(z, parent, "window");
        this.window = window;

        addNativeMethod("get_title", new String[0], args -> {
            checkTitleBar();
            String title = window.getTitleBar().getLabelText();
            return title == null ? "" : title;
        });

        addNativeMethod("set_title", new String[]{"text"}, args -> {
            checkTitleBar();
            window.getTitleBar().setLabelText(args[0]);
            return null;
        });
    }

    public ReportBuilderMain getWindow() {
        return window;
    }

    private void checkTitleBar() {
        if (window.getTitleBar() == null) {
            throw new IllegalStateException("the window has no title bar");
        }
    }
}
