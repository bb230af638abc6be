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

    public WindowObject(ZPERuntimeEnvironment z, ZPEGlobalFunction parent, ReportBuilderMain window) {
        super(z, parent, "window");

        addNativeMethod("get_title", 0, args -> {
            // A title bar without text gives "" to the macro.
            String title = window.getTitleBar().getLabelText();
            return title == null ? "" : title;
        });

        addNativeMethod("set_title", 1, args -> {
            // The text is passed on as the macro gave it.
            window.getTitleBar().setLabelText(args[0]);
            return null;
        });
    }
}
