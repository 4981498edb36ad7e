// Stand-in for the zbar barcode library's Java API (not served by any registry): the codes of a scan.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
