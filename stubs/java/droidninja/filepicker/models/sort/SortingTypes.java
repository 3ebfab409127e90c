/* Stand-in for the FilePicker library's SortingTypes (no registry here serves the library). */
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    name, none
}
