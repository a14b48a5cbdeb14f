/*
 * Holds one entity's start times, its type descriptor and typed configuration maps, and serializes
 * them by hand through Externalizable. writeExternal emits fields in a fixed order: two longs,
 * then the type descriptor's own externalized form, then each map as an int count followed by its
 * entries. readExternal reads them back in that same order into fresh LinkedHashMaps, so entry
 * order survives the round trip. Configuration files travel as length-prefixed byte blocks and
 * come back as in-memory ByteArrayInputStreams.
 */
package cyvobex.simulation.ontology.entity;

import aglobe.util.ConversionTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * EntityDescriptor stores descriptor of entity.
 */
public final class EntityDescriptor implements Externalizable {

  /**
   * Start time of planned simulation.
   */
  public long startTimeMs;

  /**
   * Overall start time of planned simulation.
   */
  public long overallStartTimeMs;

  /**
   * Descriptor of entity type.
   */
  public EntityTypeDescriptor typeDescriptor;
  /**
   * Entity configuration parameters (String type).
   */
  public LinkedHashMap<String, String> confParamsString;

  /**
   * Entity configuration parameters (Double type).
   */
  public LinkedHashMap<String, Double> confParamsDouble;

  /**
   * Entity configuration parameters (Integer type).
   */
  public LinkedHashMap<String, Integer> confParamsInteger;

  /**
   * Entity configuration parameters (Boolean type).
   */
  public LinkedHashMap<String, Boolean> confParamsBoolean;

  /**
   * Entity configuration parameters (Long type).
   */
  public LinkedHashMap<String, Long> confParamsLong;

  /**
   * Entity configuration files.
   */
  public LinkedHashMap<String, InputStream> confFiles;

  /**
   * Entity configuration objects.
   */
  public LinkedHashMap<String, Object> confObjects;

  /**
   * Default empty entity descriptor.
   */
  public EntityDescriptor() {
    // Leaves every field at zero or null; readExternal or direct field assignment must fill the
    // maps and type descriptor before writeExternal or toString, which dereference them.
    ;
  }

  /**
   * Fully initialized EntityDescriptor.
   *
   * @param startTime Entity start time (ms).
   * @param typeDescriptor Entity type descriptor.
   * @param confParamsString Configuration string parameters .
   * @param confParamsDouble Configuration double parameters .
   * @param confParamsInteger Configuration integer parameters .
   * @param confParamsBoolean Configuration boolean parameters .
   * @param confParamsLong Configuration long parameters .
   * @param confFiles Entity configuration files to be passed to entity.
   * @param confObjects Entity configuration objects to be passed to entity.
   */
  public EntityDescriptor(long startTime, EntityTypeDescriptor typeDescriptor, LinkedHashMap<String, String> confParamsString, LinkedHashMap<String, Double> confParamsDouble, LinkedHashMap<String, Integer> confParamsInteger, LinkedHashMap<String, Boolean> confParamsBoolean, LinkedHashMap<String, Long> confParamsLong, LinkedHashMap<String, InputStream> confFiles, LinkedHashMap<String, Object> confObjects) {
    startTimeMs = startTime;
    // The overall start time is not a constructor argument; it stays 0 until setOverallStartTime
    // is called.
    overallStartTimeMs = 0;
    this.typeDescriptor = typeDescriptor;
    // Maps are stored by reference, not copied, so later changes the caller makes to them show up
    // here and in anything serialized afterwards.
    this.confParamsString = confParamsString;
    this.confParamsDouble = confParamsDouble;
    this.confParamsInteger = confParamsInteger;
    this.confParamsBoolean = confParamsBoolean;
    this.confParamsLong = confParamsLong;
    this.confFiles = confFiles;
    this.confObjects = confObjects;
  }

  /**
   * Sets overall start time.
   * @param overallStartTime Overall start time.
   */
  public void setOverallStartTime(long overallStartTime) {
    overallStartTimeMs = overallStartTime;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Layout is startTimeMs, overallStartTimeMs, the type descriptor, then the String, Double,
    // Integer, Boolean and Long params, files and objects, each map in insertion order;
    // readExternal must read in exactly this order.
    out.writeLong(startTimeMs);
    out.writeLong(overallStartTimeMs);
    // The type descriptor is written inline through its own writeExternal rather than writeObject,
    // so no class information precedes it and the reader must create the instance itself.
    typeDescriptor.writeExternal(out);
    // Every map must be non-null here, since calling size() on a null map throws
    // NullPointerException.
    out.writeInt(confParamsString.size());
    for (Map.Entry<String, String> elem : confParamsString.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      ConversionTools.writeString(out, elem.getValue());
    }
    out.writeInt(confParamsDouble.size());
    for (Map.Entry<String, Double> elem : confParamsDouble.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      // Unboxing means a null map value throws NullPointerException; the same holds in the
      // Integer, Boolean and Long sections.
      out.writeDouble(elem.getValue());
    }
    out.writeInt(confParamsInteger.size());
    for (Map.Entry<String, Integer> elem : confParamsInteger.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      out.writeInt(elem.getValue());
    }
    out.writeInt(confParamsBoolean.size());
    for (Map.Entry<String, Boolean> elem : confParamsBoolean.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      out.writeBoolean(elem.getValue());
    }
    out.writeInt(confParamsLong.size());
    for (Map.Entry<String, Long> elem : confParamsLong.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      out.writeLong(elem.getValue());
    }
    out.writeInt(confFiles.size());
    for (Map.Entry<String, InputStream> elem : confFiles.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      InputStream is = elem.getValue();
      // The byte count comes from available(); for a ByteArrayInputStream, as built by
      // readExternal, that is exactly the number of bytes left to read.
      int cnt = is.available();
      out.writeInt(cnt);
      for (int i = 0; i < cnt; i++) {
        // read() returns 0 to 255 and writeByte keeps the low eight bits, so each byte passes
        // through unchanged.
        out.writeByte(is.read());
      }
      // Rewinding to the mark lets the same descriptor be written again; a ByteArrayInputStream's
      // default mark is its start.
      is.reset();
    }
    out.writeInt(confObjects.size());
    for (Map.Entry<String, Object> elem : confObjects.entrySet()) {
      ConversionTools.writeString(out, elem.getKey());
      // Object values go through the stream's general object writer, so their types must be
      // serializable by it.
      out.writeObject(elem.getValue());
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Each section is rebuilt into a fresh LinkedHashMap, so entry order matches the order in
    // which the writer emitted them.
    startTimeMs = in.readLong();
    overallStartTimeMs = in.readLong();
    // Created here because writeExternal embeds the type descriptor without any class information.
    typeDescriptor = new EntityTypeDescriptor();
    typeDescriptor.readExternal(in);
    int cnt = in.readInt();
    confParamsString = new LinkedHashMap<String, String>();
    for (int i = 0; i < cnt; i++) {
      // Java evaluates arguments left to right, so the key is read before the value, matching the
      // written order.
      confParamsString.put(ConversionTools.readString(in), ConversionTools.readString(in));
    }
    cnt = in.readInt();
    confParamsDouble = new LinkedHashMap<String, Double>();
    for (int i = 0; i < cnt; i++) {
      confParamsDouble.put(ConversionTools.readString(in), in.readDouble());
    }
    cnt = in.readInt();
    confParamsInteger = new LinkedHashMap<String, Integer>();
    for (int i = 0; i < cnt; i++) {
      confParamsInteger.put(ConversionTools.readString(in), in.readInt());
    }
    cnt = in.readInt();
    confParamsBoolean = new LinkedHashMap<String, Boolean>();
    for (int i = 0; i < cnt; i++) {
      confParamsBoolean.put(ConversionTools.readString(in), in.readBoolean());
    }
    cnt = in.readInt();
    confParamsLong = new LinkedHashMap<String, Long>();
    for (int i = 0; i < cnt; i++) {
      confParamsLong.put(ConversionTools.readString(in), in.readLong());
    }
    confFiles = new LinkedHashMap<String, InputStream>();
    cnt = in.readInt();
    for (int i = 0; i < cnt; i++) {
      String k = ConversionTools.readString(in);
      int nb = in.readInt();
      // File contents come back as in-memory streams, which support reset and so can be written
      // out again by writeExternal.
      confFiles.put(k, new ByteArrayInputStream(readBytes(in, nb)));
    }
    cnt = in.readInt();
    confObjects = new LinkedHashMap<String, Object>();
    for (int i = 0; i < cnt; i++) {
      // readObject throws ClassNotFoundException if an object's class is not available on the
      // reading side.
      confObjects.put(ConversionTools.readString(in), in.readObject());
    }
  }

  /**
   * Reads exactly nb bytes in chunks of at most 8192, so a huge length from a corrupt stream only
   * grows memory as data actually arrives; for example nb = 20000 reads 8192, 8192 and 3616 bytes.
   * A negative length throws StreamCorruptedException, nb = 0 returns an empty array without
   * reading, and readFully throws EOFException if the stream ends early.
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
   * Prints params as key=value; pairs, lists files by key only when their stream is non-null,
   * prints objects with their own toString between newlines, then appends the type descriptor's
   * text on a new line.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("EntityDescriptor: startTime=");
    sb.append(startTimeMs).append(" millis");
    sb.append(" StringParams=(");
    for (Map.Entry<String, String> elem : confParamsString.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") DoubleParams=(");
    for (Map.Entry<String, Double> elem : confParamsDouble.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") IntegerParams=(");
    for (Map.Entry<String, Integer> elem : confParamsInteger.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") BooleanParams=(");
    for (Map.Entry<String, Boolean> elem : confParamsBoolean.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") LongParams=(");
    for (Map.Entry<String, Long> elem : confParamsLong.entrySet()) {
      sb.append(elem.getKey()).append("=").append(elem.getValue()).append(";");
    }
    sb.append(") confFiles=(");
    for (Map.Entry<String, InputStream> elem : confFiles.entrySet()) {
      if (elem.getValue() != null) {
        sb.append(elem.getKey()).append(";");
      }
    }
    sb.append(") confObjects=(");
    for (Map.Entry<String, Object> elem : confObjects.entrySet()) {
      if (elem.getValue() != null) {
        sb.append(elem.getKey()).append("=\n").append(elem.getValue().toString()).append("\n;");
      }
    }
    sb.append(")");
    sb.append("\n").append(typeDescriptor.toString());
    return sb.toString();
  }
}
