/*
 * Describes an entity type: its names and class names, crash and visibility ranges, and typed user
 * parameter, file and object maps. An instance is built directly from values, from a parsed
 * EntityType plus a VisibilityCategory, or empty and then filled by readExternal or set. The
 * configuration constructor parses each typed parameter from its string value, rejecting malformed
 * numbers and booleans, and fetches files and objects in one batch each through ConfiguratorTools.
 * Serialization uses the same count-plus-entries layout as EntityDescriptor, which embeds this
 * form inline in its own stream.
 */
package cyvobex.simulation.ontology.entity;

import aglobe.service.topics.TopicsShellProvider;
import aglobe.util.ConversionTools;

import cyvobex.simulation.configurator.ConfiguratorTools;
import cyvobex.simulation.ontology.ConfFile;
import cyvobex.simulation.ontology.ConfObject;
import cyvobex.simulation.ontology.EntityType;
import cyvobex.simulation.ontology.Param;
import cyvobex.simulation.ontology.VisibilityCategory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * EntityTypeDescriptor stores descriptor of entity type.
 */
public final class EntityTypeDescriptor implements Externalizable {

  /**
   * Version stamp checked by Java serialization whenever an instance is written as an object;
   * changing it makes previously serialized streams unreadable.
   */
  private static final long serialVersionUID = 9163976680660875288L;
  /**
   * Entity type name.
   */
  public String typeName;
  /**
   * Entity specific type descriptor class.
   */
  public String specificTypeDescriptorClass;
  /**
   * Entity simulation class.
   */
  public String simulationClass;
  /**
   * Type name of agent's Visio type.
   */
  public String visioTypeName;
  /**
   * Crash range.
   */
  public double crashRange;
  /**
   * Agents visibility range.
   */
  public double visibilityRange;
  /**
   * Unsuccessful visibility 'check'.
   */
  public double visibilityFailurePct;
  /**
   * User defined configuration parameters (String type).
   */
  public LinkedHashMap<String, String> userParamsString;
  /**
   * User defined configuration parameters (Double type).
   */
  public LinkedHashMap<String, Double> userParamsDouble;
  /**
   * User defined configuration parameters (Integer type).
   */
  public LinkedHashMap<String, Integer> userParamsInteger;
  /**
   * User defined configuration parameters (Boolean type).
   */
  public LinkedHashMap<String, Boolean> userParamsBoolean;
  /**
   * User defined configuration parameters (Long type).
   */
  public LinkedHashMap<String, Long> userParamsLong;
  /**
   * User defined configuration files.
   */
  public LinkedHashMap<String, InputStream> userFiles;
  /**
   * User defined configuration objects.
   */
  public LinkedHashMap<String, Object> userObjects;

  /**
   * Default empty entity type descriptor.
   */
  public EntityTypeDescriptor() {
    // Externalizable requires a public no-argument constructor; EntityDescriptor.readExternal also
    // calls it before filling the fields through readExternal.
    ;
  }

  /**
   * Fully initialized EntityTypeDescriptor.
   *
   * @param typeName Entity type name.
   * @param specificTypeDescriptorClass Entity specific type descriptor class.
   * @param simulationClass Entity simulation class.
   * @param visioTypeName Type name of entity's Visio type.
   * @param crashRange Crash range.
   * @param visibilityRange Visibility range.
   * @param visibilityFailurePct Visibility failure percentage.
   * @param userParamsString User defined configuration parameters.
   * @param userParamsDouble User defined configuration parameters.
   * @param userParamsInteger User defined configuration parameters.
   * @param userParamsBoolean User defined configuration parameters.
   * @param userParamsLong User defined configuration parameters.
   * @param userFiles User defined configuration files.
   * @param userObjects User defined configuration objects.
   */
  public EntityTypeDescriptor(String typeName, String specificTypeDescriptorClass, String simulationClass, String visioTypeName, double crashRange, double visibilityRange, double visibilityFailurePct, LinkedHashMap<String, String> userParamsString, LinkedHashMap<String, Double> userParamsDouble, LinkedHashMap<String, Integer> userParamsInteger, LinkedHashMap<String, Boolean> userParamsBoolean, LinkedHashMap<String, Long> userParamsLong, LinkedHashMap<String, InputStream> userFiles, LinkedHashMap<String, Object> userObjects) {
    // All maps are kept by reference, so the caller and this descriptor share them.
    this.typeName = typeName;
    this.specificTypeDescriptorClass = specificTypeDescriptorClass;
    this.simulationClass = simulationClass;
    this.visioTypeName = visioTypeName;
    this.crashRange = crashRange;
    this.visibilityRange = visibilityRange;
    this.visibilityFailurePct = visibilityFailurePct;
    this.userParamsString = userParamsString;
    this.userParamsDouble = userParamsDouble;
    this.userParamsInteger = userParamsInteger;
    this.userParamsBoolean = userParamsBoolean;
    this.userParamsLong = userParamsLong;
    this.userFiles = userFiles;
    this.userObjects = userObjects;
  }

  /**
   * Initializes EntityTypeDescriptor from EntityType obtained from configuration file.
   * Configured files and objects are fetched through ConfiguratorTools.
   *
   * @param shellProvider Shell provider used to fetch files and objects.
   * @param entityType EntityType read from configuration file.
   * @param visibilityCategory  Visibility category for the entity type.
   * @throws Exception if a parameter value is invalid or a file or object cannot be fetched.
   */
  public EntityTypeDescriptor(TopicsShellProvider shellProvider, EntityType entityType, VisibilityCategory visibilityCategory) throws Exception {
    // Scalar fields are copied from the entity type; each parameter map starts empty and is filled
    // from the Param list below.
    typeName = entityType.getName();
    specificTypeDescriptorClass = entityType.getSpecificTypeDescriptorClass();
    simulationClass = entityType.getSimulationClass();
    visioTypeName = entityType.getVisioTypeName();
    crashRange = entityType.getCrashRange();
    // Visibility range and failure percentage come from the category, not the entity type, so one
    // type can be described with different visibility settings.
    visibilityRange = visibilityCategory.getVisibilityRange();
    visibilityFailurePct = visibilityCategory.getFailurePct();
    userParamsString = new LinkedHashMap<String, String>();
    userParamsDouble = new LinkedHashMap<String, Double>();
    userParamsInteger = new LinkedHashMap<String, Integer>();
    userParamsBoolean = new LinkedHashMap<String, Boolean>();
    userParamsLong = new LinkedHashMap<String, Long>();
    // Type names are matched exactly and case-sensitively; a Param whose type is none of the five
    // is skipped without error. A repeated name within one type overwrites the earlier value.
    for (Param item : entityType.getParam()) {
      if (item.getType().equals("String")) {
        // String values are stored unparsed.
        userParamsString.put(item.getName(), item.getValue());
      } else if (item.getType().equals("Double")) {
        try {
          // parseDouble accepts forms such as "1.5", "-2" or "1e3" and ignores surrounding
          // whitespace; anything else becomes an Exception naming the parameter, which aborts
          // construction.
          userParamsDouble.put(item.getName(), Double.parseDouble(item.getValue()));
        } catch (NumberFormatException ex) {
          throw new Exception("Double param: " + item.getName() + " contains not double value.");
        }
      } else if (item.getType().equals("Integer")) {
        try {
          // parseInt rejects fractions such as "1.0" and values outside the int range, for example
          // "3000000000".
          userParamsInteger.put(item.getName(), Integer.parseInt(item.getValue()));
        } catch (NumberFormatException ex) {
          throw new Exception("Integer param: " + item.getName() + " contains not integer value.");
        }
      } else if (item.getType().equals("Boolean")) {
        try {
          // Boolean.parseBoolean returns false for any text other than "true", so without this
          // check "yes" would silently become false; throwing NumberFormatException routes it to
          // the same error as the numeric cases.
          if (!"true".equalsIgnoreCase(item.getValue()) && !"false".equalsIgnoreCase(item.getValue())) {
            throw new NumberFormatException(item.getValue());
          }
          userParamsBoolean.put(item.getName(), Boolean.parseBoolean(item.getValue()));
        } catch (NumberFormatException ex) {
          throw new Exception("Boolean param: " + item.getName() + " contains not boolean value.");
        }
      } else if (item.getType().equals("Long")) {
        try {
          // parseLong accepts only whole numbers within the long range.
          userParamsLong.put(item.getName(), Long.parseLong(item.getValue()));
        } catch (NumberFormatException ex) {
          throw new Exception("Long param: " + item.getName() + " contains not long value.");
        }
      }
    }
    // The file and object maps are always created, even when nothing is configured, so later
    // serialization never sees null here.
    userFiles = new LinkedHashMap<String, InputStream>();
    if (entityType.getConfFile().size() != 0) {
      // A LinkedHashSet drops repeated paths, so a file referenced by several entries is requested
      // only once, in first-seen order.
      LinkedHashSet<String> fileToLoad = new LinkedHashSet<String>();
      for (ConfFile item : entityType.getConfFile()) {
        fileToLoad.add(item.getFilePath());
      }
      // One batched fetch returns the contents keyed by file path.
      Map<String, InputStream> f = ConfiguratorTools.getConfFiles(shellProvider, fileToLoad);
      for (ConfFile item : entityType.getConfFile()) {
        // Entries are re-keyed from path to their configured name; two names with the same path
        // receive the same InputStream instance. A path missing from the result aborts
        // construction with an Exception.
        InputStream content = f.get(item.getFilePath());
        if (content == null) {
          throw new Exception("Cannot fetch user file: " + item.getFilePath());
        }
        userFiles.put(item.getName(), content);
      }
    }
    userObjects = new LinkedHashMap<String, Object>();
    if (entityType.getConfObject().size() != 0) {
      // Objects are requested by path together with their defining class; if two entries share a
      // path, the later class replaces the earlier one in this request map.
      LinkedHashMap<String, String> objectsToLoad = new LinkedHashMap<String, String>();
      for (ConfObject item : entityType.getConfObject()) {
        objectsToLoad.put(item.getFilePath(), item.getDefClass());
      }
      Map<String, Object> o = ConfiguratorTools.getConfObjects(shellProvider, objectsToLoad);
      for (ConfObject item : entityType.getConfObject()) {
        // As with files, each fetched object is stored under the entry's name, and a missing one
        // aborts construction.
        Object content = o.get(item.getFilePath());
        if (content == null) {
          throw new Exception("Cannot fetch user object: " + item.getFilePath());
        }
        userObjects.put(item.getName(), content);
      }
    }
  }

  /**
   * Sets attributes of entity descriptor from given one.
   * @param entityTypeDescriptor Descriptor to copy the attributes from.
   */
  public void set(EntityTypeDescriptor entityTypeDescriptor) throws Exception {
    // Copies field values, not contents: the maps, streams and objects are then shared with the
    // source descriptor.
    typeName = entityTypeDescriptor.typeName;
    specificTypeDescriptorClass = entityTypeDescriptor.specificTypeDescriptorClass;
    simulationClass = entityTypeDescriptor.simulationClass;
    visioTypeName = entityTypeDescriptor.visioTypeName;
    crashRange = entityTypeDescriptor.crashRange;
    visibilityRange = entityTypeDescriptor.visibilityRange;
    visibilityFailurePct = entityTypeDescriptor.visibilityFailurePct;
    userParamsString = entityTypeDescriptor.userParamsString;
    userParamsDouble = entityTypeDescriptor.userParamsDouble;
    userParamsInteger = entityTypeDescriptor.userParamsInteger;
    userParamsBoolean = entityTypeDescriptor.userParamsBoolean;
    userParamsLong = entityTypeDescriptor.userParamsLong;
    userFiles = entityTypeDescriptor.userFiles;
    userObjects = entityTypeDescriptor.userObjects;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Layout is the four strings, the three doubles, then the String, Double, Integer, Boolean and
    // Long params, files and objects, each map as an int count and its entries; readExternal
    // mirrors this order exactly.
    ConversionTools.writeString(out, typeName);
    ConversionTools.writeString(out, specificTypeDescriptorClass);
    ConversionTools.writeString(out, simulationClass);
    ConversionTools.writeString(out, visioTypeName);
    out.writeDouble(crashRange);
    out.writeDouble(visibilityRange);
    out.writeDouble(visibilityFailurePct);
    out.writeInt(userParamsString.size());
    for (Map.Entry<String, String> elem : userParamsString.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      ConversionTools.writeString(out, elem.getValue());
    }
    out.writeInt(userParamsDouble.size());
    for (Map.Entry<String, Double> elem : userParamsDouble.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      out.writeDouble(elem.getValue());
    }
    out.writeInt(userParamsInteger.size());
    for (Map.Entry<String, Integer> elem : userParamsInteger.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      out.writeInt(elem.getValue());
    }
    out.writeInt(userParamsBoolean.size());
    for (Map.Entry<String, Boolean> elem : userParamsBoolean.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      out.writeBoolean(elem.getValue());
    }
    out.writeInt(userParamsLong.size());
    for (Map.Entry<String, Long> elem : userParamsLong.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      out.writeLong(elem.getValue());
    }
    out.writeInt(userFiles.size());
    for (Map.Entry<String, InputStream> elem : userFiles.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      InputStream is = elem.getValue();
      // The byte count comes from available(); for a ByteArrayInputStream, as produced by
      // readExternal, this equals the remaining content length.
      int cnt = is.available();
      out.writeInt(cnt);
      for (int i = 0; i < cnt; i++) {
        out.writeByte(is.read());
      }
      // Rewinding to the mark lets the descriptor be serialized again, as EntityDescriptor does
      // when it embeds this one.
      is.reset();
    }
    out.writeInt(userObjects.size());
    for (Map.Entry<String, Object> elem : userObjects.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      // Object values use the stream's general object writer, so their types must be serializable
      // by it.
      out.writeObject(elem.getValue());
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Fields are read in the written order; a change to the layout in writeExternal must be made
    // here too.
    typeName = ConversionTools.readString(in);
    specificTypeDescriptorClass = ConversionTools.readString(in);
    simulationClass = ConversionTools.readString(in);
    visioTypeName = ConversionTools.readString(in);
    crashRange = in.readDouble();
    visibilityRange = in.readDouble();
    visibilityFailurePct = in.readDouble();
    int params = in.readInt();
    userParamsString = new LinkedHashMap<String, String>();
    for (int i = 0; i < params; i++) {
      // Arguments are evaluated left to right, so the key is read before its value.
      userParamsString.put(ConversionTools.readString(in), ConversionTools.readString(in));
    }
    params = in.readInt();
    userParamsDouble = new LinkedHashMap<String, Double>();
    for (int i = 0; i < params; i++) {
      userParamsDouble.put(ConversionTools.readString(in), in.readDouble());
    }
    params = in.readInt();
    userParamsInteger = new LinkedHashMap<String, Integer>();
    for (int i = 0; i < params; i++) {
      userParamsInteger.put(ConversionTools.readString(in), in.readInt());
    }
    params = in.readInt();
    userParamsBoolean = new LinkedHashMap<String, Boolean>();
    for (int i = 0; i < params; i++) {
      userParamsBoolean.put(ConversionTools.readString(in), in.readBoolean());
    }
    params = in.readInt();
    userParamsLong = new LinkedHashMap<String, Long>();
    for (int i = 0; i < params; i++) {
      userParamsLong.put(ConversionTools.readString(in), in.readLong());
    }
    userFiles = new LinkedHashMap<String, InputStream>();
    params = in.readInt();
    for (int i = 0; i < params; i++) {
      String k = ConversionTools.readString(in);
      int nb = in.readInt();
      // Each file comes back as an in-memory stream holding exactly nb bytes, which can be reset
      // and rewritten.
      userFiles.put(k, new ByteArrayInputStream(readBytes(in, nb)));
    }
    params = in.readInt();
    userObjects = new LinkedHashMap<String, Object>();
    for (int i = 0; i < params; i++) {
      // readObject throws ClassNotFoundException if an object's class is not available on the
      // reading side.
      userObjects.put(ConversionTools.readString(in), in.readObject());
    }
  }

  /**
   * Reads exactly nb bytes in chunks of at most 8192 so a corrupt length cannot force a large
   * allocation before data arrives; for example nb = 100 uses a 100-byte chunk and one pass. A
   * negative length throws StreamCorruptedException, zero returns an empty array, and readFully
   * throws EOFException on a short stream.
   */
  private static byte[] readBytes(ObjectInput in, int nb) throws IOException {
    if (nb < 0) {
      throw new StreamCorruptedException("Invalid data length: " + nb);
    }
    byte[] chunk = new byte[Math.min(nb, 8192)];
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
    int remaining = nb;
    while (remaining > 0) {
      int len = Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, len);
      buf.write(chunk, 0, len);
      remaining -= len;
    }
    return buf.toByteArray();
  }

  /**
   * Prints the scalar fields and parameter maps as key=value; pairs, lists files by key only when
   * their stream is non-null, and prints objects using their own toString between newlines.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("EntityTypeDescriptor: ");
    sb.append("typeName=").append(typeName);
    sb.append(" simulationClass=").append(simulationClass);
    sb.append(" visioTypeName=").append(visioTypeName);
    sb.append(" crashRange=").append(crashRange);
    sb.append(" visibilityRange=").append(visibilityRange);
    sb.append(" visibilityFailurePct=").append(visibilityFailurePct);
    sb.append(" StringParams=(");
    for (Map.Entry<String, String> elem : userParamsString.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") DoubleParams=(");
    for (Map.Entry<String, Double> elem : userParamsDouble.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") IntegerParams=(");
    for (Map.Entry<String, Integer> elem : userParamsInteger.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") BooleanParams=(");
    for (Map.Entry<String, Boolean> elem : userParamsBoolean.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") LongParams=(");
    for (Map.Entry<String, Long> elem : userParamsLong.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") confFiles=(");
    for (Map.Entry<String, InputStream> elem : userFiles.entrySet()) {
      if (elem.getValue() != null) {
        sb.append(elem.getKey()).append(";");
      }
    }
    sb.append(") confObjects=(");
    for (Map.Entry<String, Object> elem : userObjects.entrySet()) {
      if (elem.getValue() != null) {
        sb.append(elem.getKey()).append("=\n").append(elem.getValue().toString()).append("\n;");
      }
    }
    sb.append(")");
    return sb.toString();
  }
}
