package zero.resource.utils;

import java.io.File;
import java.io.FileFilter;

/** Accepts the model files of a models directory: the *.json files other than __defaults__.json. */
public class ModelFileFilter implements FileFilter {

  public boolean accept(File file) {
    String name = file.getName();
    return file.isFile() && name.endsWith(".json") && !name.equals("__defaults__.json");
  }
}
