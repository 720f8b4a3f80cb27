/*
 * Packs a batch of agent metric readings into a compact bit-packed form for Java externalization,
 * and expands them back. The constructor takes the first binding's frequency and its start and
 * stop times as shared header values. Each binding that matches all three has its count, value,
 * minimum and maximum (or its string) packed into an int buffer by a type-specific pack method;
 * the rest are kept whole. writeExternal and readExternal move the header, the three packed arrays
 * and the whole-kept array in one fixed order, and toArray rebuilds AgentMetricData objects from
 * the packed arrays using the shared header.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.util.bit.BitPacking;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class CompressingAgentMetricDataSet implements Externalizable, ICompressedTimesliceData {
  private static final long serialVersionUID = -5097803348005109597L;
  /**
   * Shared start, stop and frequency for every packed binding; the unpack methods rebuild each
   * timesliced value from these three fields rather than storing them per binding.
   */
  private long fStartTime;
  private long fEndTime;
  private Frequency fFrequency;
  
  /**
   * Each of these three arrays stays null when the batch holds no binding of that kind, so
   * writeData writes -1 for it and toArray skips it.
   */
  private Data[] fIntegerBindings;
  private Data[] fLongBindings;
  private Data[] fStringBindings;
  
  /**
   * Bindings whose frequency or time window differ from the shared header; they are serialized as
   * ordinary objects and returned unchanged by toArray.
   */
  private AgentMetricData[] fUncompressedBindings;
  
  /**
   * Pairs a metric with its packed bit buffer; a null buffer is how the pack methods record that
   * the timeslice had no data.
   */
  private static class Data implements Externalizable {
    private static final long serialVersionUID = -187396941075654753L;
    private AgentMetric fMetric;
    private int[] fValue;
    
    public Data() {
    }
    
    public Data(AgentMetric metric, int[] value) {
      fMetric = metric;
      fValue = value;
    }
    
    public AgentMetric getMetric() {
      return fMetric;
    }
    
    public int[] getValue() {
      return fValue;
    }
    
    /**
     * Reads the format written by writeExternal: the metric object, then an int length (-1 for a
     * null buffer), then that many ints; any other negative length is rejected as corrupt.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      fMetric = (AgentMetric)in.readObject();
      int length = in.readInt();
      if (length != -1)
      {
        if (length < 0)
        {
          throw new StreamCorruptedException("invalid value length: " + length);
        }
        fValue = readInts(in, length);
      }
      else
      {
        fValue = null;
      }
    }
    
    private static int[] readInts(ObjectInput in, int length) throws IOException {
      // Starts at no more than 1024 slots and grows only as ints actually arrive, so a corrupt
      // large length fails at end of stream instead of allocating the whole array up front.
      int[] values = new int[Math.min(length, 1024)];
      for(int i = 0; i < length; i++)
      {
        if (i == values.length)
        {
          // Doubles the array but never past length; for length 3000 the sizes go 1024, 2048, then
          // 3000.
          int[] grown = new int[(int)Math.min((long)length, 2L * values.length)];
          System.arraycopy(values, 0, grown, 0, values.length);
          values = grown;
        }
        values[i] = in.readInt();
      }
      return values;
    }
    
    /**
     * Writes -1 in place of the length for a null buffer so readExternal can restore null, which
     * unpacking treats as absent data.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeObject(fMetric);
      if (fValue != null)
      {
        out.writeInt(fValue.length);
        for(int i = 0; i < fValue.length; i++)
        {
          out.writeInt(fValue[i]);
        }
      }
      else
      {
        out.writeInt(-1);
      }
    }
  }

  public CompressingAgentMetricDataSet() {
  }
  
  /**
   * An empty input leaves the header at zero and null and every array null, so toArray then
   * returns an empty array.
   */
  public CompressingAgentMetricDataSet(AgentMetricData[] bindings)
  {
    if (bindings.length > 0) {
      fStartTime = bindings[0].getDataValue().getStartTimestampInMillis();
      fEndTime = bindings[0].getDataValue().getStopTimestampInMillis();
      fFrequency = bindings[0].getFrequency();
    }
    
    List integerBindings = new ArrayList();
    List longBindings = new ArrayList();
    List stringBindings = new ArrayList();
    List uncompressedBindings = new ArrayList();
    
    for(int iter = 0; iter < bindings.length; iter++) {
      // Only bindings sharing the first binding's frequency and exact start and stop times can be
      // packed, because unpacking restores those three values from the header.
      if (bindings[iter].getFrequency().equals(fFrequency) &&
          bindings[iter].getDataValue().getStartTimestampInMillis() == fStartTime &&
          bindings[iter].getDataValue().getStopTimestampInMillis() == fEndTime) {
        if (bindings[iter].getDataValue() instanceof IntegerTimeslicedValue)
        {
          integerBindings.add(packIntegerTimeslice(bindings[iter]));
        }
        else if (bindings[iter].getDataValue() instanceof LongTimeslicedValue)
        {
          longBindings.add(packLongTimeslice(bindings[iter]));
        }
        else if (bindings[iter].getDataValue() instanceof StringTimeslicedValue)
        {
          stringBindings.add(packStringTimeslice(bindings[iter]));
        }
        else
        {
          // A value of any other type is reported through Assertion.wilyFail and is added to no
          // list.
          Assertion.wilyFail(new StringBuffer("unknown timesliced value data type ").append(bindings[iter].getDataValue().getClass()).toString());
        }
      }
      else
      {
        uncompressedBindings.add(bindings[iter]);
      }
    }
    
    if (integerBindings.size() > 0)
    {
      fIntegerBindings = (Data[])integerBindings.toArray(new Data[0]);
    }
    
    if (longBindings.size() > 0)
    {
      fLongBindings = (Data[])longBindings.toArray(new Data[0]);
    }
    
    if (stringBindings.size() > 0)
    {
      fStringBindings = (Data[])stringBindings.toArray(new Data[0]);
    }
    
    if (uncompressedBindings.size() > 0)
    {
      fUncompressedBindings = (AgentMetricData[])uncompressedBindings.toArray(new AgentMetricData[0]);
    }
  }
  
  /**
   * Mirrors writeData: -1 gives null, a negative count is rejected, otherwise each Data is read in
   * place through its own readExternal.
   */
  private Data[] readData(ObjectInput in) throws IOException, ClassNotFoundException
  {
    int length = in.readInt();
    if (length == -1)
    {
      return null;
    }
    
    if (length < 0)
    {
      throw new StreamCorruptedException("invalid data length: " + length);
    }
    
    List data = new ArrayList();
    for(int i = 0; i < length; i++)
    {
      Data item = new Data();
      item.readExternal(in);
      data.add(item);
    }
    
    return (Data[])data.toArray(new Data[data.size()]);
  }
 
  /**
   * Must read fields in exactly the order writeExternal writes them, since the stream carries no
   * field names.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    fStartTime = in.readLong();
    fEndTime = in.readLong();
    fFrequency = (Frequency)in.readObject();
    
    fIntegerBindings = readData(in);
    fLongBindings = readData(in);
    fStringBindings = readData(in);
    
    fUncompressedBindings = (AgentMetricData[])in.readObject();
  }
 
  private void writeData(ObjectOutput out, Data[] data) throws IOException
  {
    if (data != null)
    {
      out.writeInt(data.length);
      for(int i = 0; i < data.length; i++)
      {
        data[i].writeExternal(out);
      }
    }
    else
    {
      out.writeInt(-1);
    }
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeLong(fStartTime);
    out.writeLong(fEndTime);
    out.writeObject(fFrequency);

    writeData(out, fIntegerBindings);
    writeData(out, fLongBindings);
    writeData(out, fStringBindings);
    
    out.writeObject(fUncompressedBindings);
  }
  
  /**
   * Bit layout: 6 bits of count length minus one, the count, 6 bits of field length minus one,
   * then value, minimum and maximum, each in the shared field length. If bitLengthOfLong gave 4
   * for the count and at most 10 for the three values, the total is 6+4+6+30 = 46 bits.
   */
  private Data packLongTimeslice(AgentMetricData binding)
  {
    Assertion.wilyAssert(binding.getDataValue() instanceof LongTimeslicedValue);
    LongTimeslicedValue bindValue = (LongTimeslicedValue)binding.getDataValue();
  
    int countLength = 0, valueLength = 0, minLength = 0, maxLength = 0, fieldLength = 0;
    int bitCount = 0;
    
    boolean dataAbsent = bindValue.dataIsAbsent();
    if (!dataAbsent)
    {
      countLength = BitPacking.bitLengthOfLong(bindValue.getDataPointCount());
      valueLength = BitPacking.bitLengthOfLong(bindValue.getValue());
      minLength = BitPacking.bitLengthOfLong(bindValue.getMinimum());
      maxLength = BitPacking.bitLengthOfLong(bindValue.getMaximum());
      // One width is used for all three values, so only a single length header is needed; it is
      // the widest of the three.
      fieldLength = max(valueLength, minLength, maxLength);
      bitCount += 6; // count length
      bitCount += countLength; // count
      bitCount += 6; // field length
      bitCount += fieldLength * 3; // value, minimum, maximum
    }
    
    // When data is absent bitCount stays 0 and the buffer is null, which the unpack methods read
    // as absent.
    int[] buf = bitCount > 0 ? new int[BitPacking.getIntBufferSize(bitCount)] : null;
    if (buf != null && !dataAbsent)
    {
      int bitIndex = 0;
      // Storing length minus one lets the 6-bit header cover lengths 1 through 64.
      BitPacking.writeInt(buf, bitIndex, 6, countLength - 1);
      bitIndex += 6;
      BitPacking.writeLong(buf, bitIndex, countLength, bindValue.getDataPointCount());
      bitIndex += countLength;

      BitPacking.writeInt(buf, bitIndex, 6, fieldLength - 1);
      bitIndex += 6;
      BitPacking.writeLong(buf, bitIndex, fieldLength, bindValue.getValue());
      bitIndex += fieldLength;

      BitPacking.writeLong(buf, bitIndex, fieldLength, bindValue.getMinimum());
      bitIndex += fieldLength;

      BitPacking.writeLong(buf, bitIndex, fieldLength, bindValue.getMaximum());
      bitIndex += fieldLength;
    }
    
    return new Data(binding.getAgentMetric(), buf);
  }
  
  /**
   * Reads the layout written by packStringTimeslice: a 1-bit flag, and when it is 1, a 32-bit byte
   * count followed by the bytes.
   */
  private AgentMetricData unpackStringTimeslice(Data compressed)
  {
    String value = null;
    int[] buf = compressed.getValue();
    boolean dataAbsent = buf == null;

    if (!dataAbsent)
    {
      int bitIndex = 0;
      // Reads bit 0 and then advances the index past it.
      if (BitPacking.readInt(buf, bitIndex++, 1) == 1)
      {
        // read string
        int numBytes = BitPacking.readInt(buf, bitIndex, 32);
        bitIndex += 32;
        
        // Decodes with the platform default charset, matching the getBytes call in
        // packStringTimeslice.
        value = new String(BitPacking.readBytes(buf, bitIndex, numBytes));
      }
    }
    
    // A present buffer with the flag bit 0 leaves value null, so the second constructor is used
    // with dataAbsent false; a null buffer uses it with dataAbsent true.
    return new AgentMetricData(compressed.getMetric(), fFrequency,
        value != null ? new StringTimeslicedValue(compressed.getMetric().getAttributeType(), fStartTime, fEndTime, null, value) :
            new StringTimeslicedValue(compressed.getMetric().getAttributeType(), fStartTime, fEndTime, null, dataAbsent));
  }
  
  /**
   * Mirrors packIntegerTimeslice, including its 5-bit field length header; reading 6 bits here
   * would shift every later field.
   */
  private AgentMetricData unpackIntegerTimeslice(Data compressed)
  {
    long dataCount = 0;
    int value = 0, min = 0, max = 0;
    int[] buf = compressed.getValue();
    boolean dataAbsent = buf == null;
    
    if (!dataAbsent)
    {
      int bitIndex = 0;

      int countLength = BitPacking.readInt(buf, bitIndex, 6) + 1;
      bitIndex += 6;
      dataCount = BitPacking.readLong(buf, bitIndex, countLength);
      bitIndex += countLength;

      // Adds one back to the stored length, so the 5 bits give widths 1 through 32, enough for an
      // int.
      int fieldLength = BitPacking.readInt(buf, bitIndex, 5) + 1;
      bitIndex += 5;
      value = BitPacking.readInt(buf, bitIndex, fieldLength);
      bitIndex += fieldLength;
      min = BitPacking.readInt(buf, bitIndex, fieldLength);
      bitIndex += fieldLength;
      max = BitPacking.readInt(buf, bitIndex, fieldLength);
      bitIndex += fieldLength;
    }
    
    return new AgentMetricData(compressed.getMetric(), fFrequency,
        new IntegerTimeslicedValue(compressed.getMetric().getAttributeType(), fStartTime, fEndTime, null, dataCount, dataAbsent, value, min, max));
  }  
  
  /**
   * Mirrors packLongTimeslice: count length and field length each occupy 6 bits and are stored
   * minus one.
   */
  private AgentMetricData unpackLongTimeslice(Data compressed)
  {
    long dataCount = 0, value = 0, min = 0, max = 0;
    int[] buf = compressed.getValue();
    boolean dataAbsent = buf == null;
    if (!dataAbsent)
    {
      int bitIndex = 0;

      int countLength = BitPacking.readInt(buf, bitIndex, 6) + 1;
      bitIndex += 6;
      dataCount = BitPacking.readLong(buf, bitIndex, countLength);
      bitIndex += countLength;

      int fieldLength = BitPacking.readInt(buf, bitIndex, 6) + 1;
      bitIndex += 6;
      value = BitPacking.readLong(buf, bitIndex, fieldLength);
      bitIndex += fieldLength;
      min = BitPacking.readLong(buf, bitIndex, fieldLength);
      bitIndex += fieldLength;
      max = BitPacking.readLong(buf, bitIndex, fieldLength);
      bitIndex += fieldLength;
    }
    
    return new AgentMetricData(compressed.getMetric(), fFrequency,
        new LongTimeslicedValue(compressed.getMetric().getAttributeType(), fStartTime, fEndTime, null, dataCount, dataAbsent, value, min, max));
  }
  
  /**
   * Layout: one flag bit, then for a non-null string a 32-bit byte count and the bytes; the string
   * "ab" takes 1+32+16 = 49 bits.
   */
  private Data packStringTimeslice(AgentMetricData binding)
  {
    Assertion.wilyAssert(binding.getDataValue() instanceof StringTimeslicedValue);
    StringTimeslicedValue bindValue = (StringTimeslicedValue)binding.getDataValue();
  
    byte[] value = null;
    int bitCount = 0;
    
    boolean dataAbsent = bindValue.dataIsAbsent();
    int[] buf = null;
    if (!dataAbsent)
    {
      // A present but null string still gets a buffer holding one 0 bit, which keeps it apart from
      // absent data, whose buffer stays null.
      bitCount++; // 1 bit for "has string"
      
      if (bindValue.getString() != null)
      {
        // Encodes with the platform default charset; unpackStringTimeslice decodes with the same
        // default.
        value = bindValue.getString().getBytes();
        bitCount += 32; // for # of bytes in the string
        bitCount += value.length * 8;
      }

      buf = new int[BitPacking.getIntBufferSize(bitCount)];
      int bitIndex = 0;
      BitPacking.writeInt(buf, bitIndex++, 1, value != null ? 1 : 0);
      if (value != null)
      {
        BitPacking.writeInt(buf, bitIndex, 32, value.length);
        bitIndex += 32;
        
        BitPacking.writeBytes(buf, bitIndex, value);
      }
    }
    
    return new Data(binding.getAgentMetric(), buf);
  }
  
  /**
   * Same layout as packLongTimeslice except that the field length header is 5 bits, since values,
   * minimum and maximum are ints.
   */
  private Data packIntegerTimeslice(AgentMetricData binding)
  {
    Assertion.wilyAssert(binding.getDataValue() instanceof IntegerTimeslicedValue);
    IntegerTimeslicedValue bindValue = (IntegerTimeslicedValue)binding.getDataValue();
    
    int countLength = 0, valueLength = 0, minLength = 0, maxLength = 0, fieldLength = 0;
    int bitCount = 0;
    
    boolean dataAbsent = bindValue.dataIsAbsent();
    if (!dataAbsent)
    {
      countLength = BitPacking.bitLengthOfLong(bindValue.getDataPointCount());
      valueLength = BitPacking.bitLengthOfInt(bindValue.getValue());
      minLength = BitPacking.bitLengthOfInt(bindValue.getMinimum());
      maxLength = BitPacking.bitLengthOfInt(bindValue.getMaximum());
      // The three values share this width, so its 5-bit header is written once for all of them.
      fieldLength = max(valueLength, minLength, maxLength);
  
      bitCount += 6; // count length
      bitCount += countLength; // count
      bitCount += 5; // field length
      bitCount += fieldLength * 3; // value, minimum, maximum
    }
    
    int[] buf = bitCount > 0 ? new int[BitPacking.getIntBufferSize(bitCount)] : null;
    if (buf != null && !dataAbsent)
    {
      int bitIndex = 0;
      BitPacking.writeInt(buf, bitIndex, 6, countLength - 1);
      bitIndex += 6;
      BitPacking.writeLong(buf, bitIndex, countLength, bindValue.getDataPointCount());
      bitIndex += countLength;

      BitPacking.writeInt(buf, bitIndex, 5, fieldLength - 1);
      bitIndex += 5;
      BitPacking.writeInt(buf, bitIndex, fieldLength, bindValue.getValue());
      bitIndex += fieldLength;
      BitPacking.writeInt(buf, bitIndex, fieldLength, bindValue.getMinimum());
      bitIndex += fieldLength;
      BitPacking.writeInt(buf, bitIndex, fieldLength, bindValue.getMaximum());
      bitIndex += fieldLength;
    }
    
    return new Data(binding.getAgentMetric(), buf);
  }
  
  /**
   * Returns integer, then long, then string bindings, then the whole-kept ones, so the output
   * order can differ from the order given to the constructor.
   */
  public AgentMetricData[] toArray()
  {
    List bindings = new ArrayList();
    if (fIntegerBindings != null)
    {
      for(int iter = 0; iter < fIntegerBindings.length; iter++)
      {
        bindings.add(unpackIntegerTimeslice(fIntegerBindings[iter]));
      }
    }
    
    if (fLongBindings != null)
    {
      for(int iter = 0; iter < fLongBindings.length; iter++)
      {
        bindings.add(unpackLongTimeslice(fLongBindings[iter]));
      }
    }
    
    if (fStringBindings != null)
    {
      for(int iter = 0; iter < fStringBindings.length; iter++)
      {
        bindings.add(unpackStringTimeslice(fStringBindings[iter]));
      }
    }
    
    if (fUncompressedBindings != null)
    {
      for(int iter = 0; iter < fUncompressedBindings.length; iter++)
      {
        bindings.add(fUncompressedBindings[iter]);
      }
    }
    
    return (AgentMetricData[])bindings.toArray(new AgentMetricData[bindings.size()]);
  }
  
  /**
   * Largest of three ints, used to choose one shared bit width for value, minimum and maximum.
   */
  private static int max(int a, int b, int c) {
    int max = a > b ? a : b;
    max = max > c ? max : c;
    return max;
  }
  
}
