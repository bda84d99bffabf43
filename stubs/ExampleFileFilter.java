// Stand-in for the outside ExampleFileFilter (Swing demo code): a file chooser filter
// for one extension with a description.
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter {

String extension;
String description;

public ExampleFileFilter(String extension, String description) {
  this.extension = extension.toLowerCase();
  this.description = description;
}

public boolean accept(File f) {
  if (f == null) return false;
  if (f.isDirectory()) return true;
  return f.getName().toLowerCase().endsWith("." + extension);
}

public String getDescription() {
  return description;
}

}
