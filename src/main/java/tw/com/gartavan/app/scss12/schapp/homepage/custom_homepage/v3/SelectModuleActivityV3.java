package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.SelectModuleActivityV4;

/**
 * The V3 homepage's module picker: the modules of the "module_list" extra; the tapped one comes
 * back as "select_module", as the V4 homepage's picker does.
 */
public class SelectModuleActivityV3 extends SelectModuleActivityV4 {
}
