/*
 * Mutable holder of four public string fields describing one menu entry.
 */
package de.selnoro.freiwerkelearning.guicomponents;

public class WBTMenuItem {

    public String text;
    public String mainSectionId;
    public String subSectionId;
    public String numPages;

}
