/*
 * Describes one DICOM data element by group and element numbers, value multiplicity, VR and tag
 * names, and reads its value from a DicomDataStream in explicit or implicit little-endian
 * encoding, logging each step to the stream's message writer. readAttrELE and readAttrILE read the
 * length header and handle zero, odd and unsupported cases. They then pass to readAttrDtELE or
 * readAttrDtILE, which read datatype values until the declared length is used up. It can also emit
 * a nil placeholder for the attribute as a DOM element or as XML text.
 */
package oracle.ord.media.dicom.attr;

import java.io.PrintWriter;

import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtDef;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* This is the abstraction for the objects and methods used to read and store a DICOM attribute.
*/

public class DicomAttr{

  
  /**
  * Standard value to indicate variable attribute length.
  
  */
  static final long VARIABLE_LENGTH_INDICATOR=0xffffffffL;

  int groupNum;

  int elemNum;

  /**
   * A value of -1 is reported by getVM as 32767.
   */
  int vm;

  String vr;

  String tag;

  String parentModuleTag;

  
  /**
  * type is IMG, CS, IS, UI etc
  
  */
  public DicomAttr(int grp, int elem, int valMult, String type, String elementTag, String parentElementTag){
    groupNum=grp;
    elemNum=elem;
    vm=valMult;
    vr=type;
    tag=elementTag;
    parentModuleTag=parentElementTag;
  }// DicomAttr


  public String getVR()
  {
    return vr;
  }


  public int getVM()
  {
    // -1 stands for an open-ended multiplicity, so 32767, the largest short value, is returned as
    // an upper bound.
    if (vm==-1){
      return 32767;
    }
    return vm;
  }


  public String getElementTag()
  {
    return tag;
  }


  public String getParentElementTag()
  {
    return parentModuleTag;
  }


  public int getGrpNum()
  {
    return groupNum;
  }


  public int getElemNum()
  {
    return elemNum;
  }


  public boolean matchTag(int groupToMatch, int elemToMatch)
  {
    return groupToMatch==groupNum && elemToMatch==elemNum;
  }


  /**
  * This function reads attribute for all Explicit Little Endian transfer syntax
  
  */
  public DicomAttrValue readAttrELE(DicomDataStream dicomData) throws DicomException,java.io.IOException
  {
    PrintWriter msgStream=dicomData.getMessageStream();
    if (parentModuleTag!=null){
      msgStream.print(parentModuleTag);
    }
    msgStream.print(".");
    if (tag!=null){
      msgStream.print(tag + ",");
    }
    else{
      msgStream.print(" ####WARNING#### null tag, ");
    }
    // A VR mismatch only prints a warning: the datatype is still chosen from the stored vr below,
    // not from readVr, and stored VRs not two characters long are never compared.
    String readVr = dicomData.readString(2);
    if ((vr!=null) && (vr.length()==2) && !readVr.equals(vr))
    {
      msgStream.println(" ####WARNING##### mismatch VR, std <" + vr + "> in file <" + readVr + ">");
    }
    msgStream.println(" VR:<"+ readVr + ">");

    long length=0;
    // For these VRs the explicit header holds two reserved bytes and then a 32-bit length; every
    // other VR has a 16-bit length right after the VR.
    if ((readVr.equals("OB")) || (readVr.equals("OF")) ||
         (readVr.equals("OW")) || (readVr.equals("SQ")) ||
         (readVr.equals("UT")) || (readVr.equals("UN"))){
      dicomData.skip(2);
      length = dicomData.readUnsignedIntLE();
    } else {
      length=dicomData.readUnsignedShortLE();
    }

    // A zero-length attribute returns at once with no value bytes read.
    if (length==0){
        msgStream.println(" zero length attribute");
        return new DicomAttrValue(this, true, length);
    }

    // Odd lengths are rounded up so the pad byte is consumed too, e.g. 5 becomes 6; the check must
    // exclude the variable-length marker, which is itself odd.
    if (length!=VARIABLE_LENGTH_INDICATOR && (length%2)==1){
        msgStream.print("     ###WARNING####: odd number for attribute length. attribute handler ELE "+length);
        length=length+1;
     }// allow to deal with odd number

    int dt = DicomDtDef.lookupDT(vr);
    // 0 means the datatype is not supported
    if (dt == DicomDtDef.DICOM_DT_UNKNOWN){
      msgStream.println("    ####WARNING###: unsupported dt.");
      if(length != VARIABLE_LENGTH_INDICATOR){
        dicomData.skip(length);
      }
      else{
        dicomData.skipSeqDelim();
      }
      return null;
    }

    return readAttrDtELE(dicomData, dt, length);
  }// readAttrELE


  public DicomAttrValue readAttrILE(DicomDataStream dicomData) throws DicomException,java.io.IOException
  {
    PrintWriter msgStream=dicomData.getMessageStream();
    if (parentModuleTag!=null){
      msgStream.print(parentModuleTag + ".");
    }
    else{
      msgStream.print("####.");
    }
    if (tag!=null){
      msgStream.print(tag + ",");
    }
    else{
      msgStream.print("####WARNING#### null tag, ");
    }
    msgStream.println(" VR:<"+ vr + ">");
    msgStream.flush();

    long length;

    // Implicit VR has no VR in the stream: the 32-bit length follows the tag directly and the
    // datatype comes only from the stored vr.
    length=dicomData.readUnsignedIntLE();
    if (length==0){
      msgStream.println("zero length attribute");
      msgStream.flush();
      return new DicomAttrValue(this, true, length);
    }

    if (length!=VARIABLE_LENGTH_INDICATOR && (length%2)==1){
        msgStream.print("     ###WARNING####: odd number for attribute length. attribute handler ILE "+length);
        length=length+1;
     }// allow to deal with odd number

    int dt = DicomDtDef.lookupDT(vr);
    // 0 means the datatype is not supported
    if (dt == DicomDtDef.DICOM_DT_UNKNOWN){
        msgStream.println("    ####WARNING###: unsupported dt.");
        if(length != VARIABLE_LENGTH_INDICATOR){
          dicomData.skip(length);
        }
        else{
          dicomData.skipSeqDelim();
        }
        return null;
    }
    return readAttrDtILE(dicomData, dt, length);
  }// readAttrILE


  private DicomAttrValue readAttrDtILE(DicomDataStream dicomData, int dt,long length) throws DicomException,java.io.IOException
  {
    PrintWriter msgStream=dicomData.getMessageStream();
    long dtLen;
    // The first value is read before the loop because its length decides how many more values fit
    // in the attribute.
    DicomDt attrDt= dicomData.readDicomDtILE(dt, length);
    msgStream.print("      value <"+attrDt.toString());
    DicomAttrValue attrValue=null;
    long valLength=0;
    dtLen=attrDt.getLength();
    if (dtLen<0){
      // no fixed datatype length, the value spans the whole attribute
      dtLen=length;
    }
    if (dtLen==0){
      msgStream.print("Assertion failure, zero dt length in DicomAttr.java:readAttrDtILE(), datatype:"+dt);
      msgStream.flush();
      throw new DicomAttrException("Datatype length is 0 for supported datatype.");
    }
    int isOnlyVal=1;
    valLength+=dtLen;
    long valCount=1;
    // Reads further values while another whole one fits, e.g. length 8 and dtLen 2 read values
    // ending at 2, 4, 6 and 8, four in all, into one value object created with the flag false.
    while (valLength+dtLen<=length){
      if (isOnlyVal==1){
        isOnlyVal=0;
        attrValue=new DicomAttrValue(this, false, length);
      }
      attrDt= dicomData.readDicomDtILE(dt, length);
      msgStream.print(","+attrDt.toString());
      attrValue.add(attrDt);
      valLength+=dtLen;
      valCount++;
    }
    msgStream.print(">");
    // When only one value fits, the loop never ran, so the value object is built here with the
    // flag true and holds that single datatype.
    if (isOnlyVal==1){
      attrValue=new DicomAttrValue(this, true, length);
      attrValue.add(attrDt);
    }
    // Leftover bytes that cannot hold a whole value are skipped, e.g. length 8 and dtLen 3 read
    // two values and skip 2 bytes, keeping the stream aligned on the next attribute.
    if (valLength!= length){
      msgStream.println("    Mismatching attribute length <"+tag+">");
      msgStream.flush();
      dicomData.skip(length-valLength);
    }
    msgStream.println();
    return attrValue;

  }// readAttrDtILE


  /**
   * Same steps as readAttrDtILE but reads each value with readDicomDtELE, and the mismatch branch
   * does not flush the message stream.
   */
  private DicomAttrValue readAttrDtELE(DicomDataStream dicomData, int dt, long length) throws DicomException,java.io.IOException
  {
    PrintWriter msgStream=dicomData.getMessageStream();
    long dtLen;
    DicomDt attrDt= dicomData.readDicomDtELE(dt, length);
    msgStream.print("      value <"+attrDt.toString());
    DicomAttrValue attrValue=null;
    long valLength=0;
    dtLen=attrDt.getLength();
    if (dtLen<0){
      // no fixed datatype length, the value spans the whole attribute
      dtLen=length;
    }
    if (dtLen==0){
      msgStream.print("Assertion failure: zero dt length in DicomAttr.java:readAttrDtELE(), datatype:"+dt);
      msgStream.flush();
      throw new DicomAttrException("Datatype length is 0 for supported datatype.");
    }
    int isOnlyVal=1;
    valLength+=dtLen;
    long valCount=1;
    while (valLength+dtLen<=length){
      if (isOnlyVal==1){
        isOnlyVal=0;
        attrValue=new DicomAttrValue(this, false, length);
      }
      attrDt= dicomData.readDicomDtELE(dt, length);
      msgStream.print(","+attrDt.toString());
      attrValue.add(attrDt);
      valLength+=dtLen;
      valCount++;
    }
    msgStream.print(">");
    if (isOnlyVal==1){
      attrValue=new DicomAttrValue(this, true, length);
      attrValue.add(attrDt);
    }
    if (valLength!= length){
      msgStream.println("    Mismatching attr length <"+tag+">");
      dicomData.skip(length-valLength);
    }
    msgStream.println();
    return attrValue;

  }// readAttrDtELE


  /**
  * doesn't write attribute value
  
  */
  public void addNullToXmlDoc(Document xmlDoc, Node docNode)
    throws DicomException
  {
    // The element is named by the tag string, so the tag must be a legal XML name or createElement
    // throws a DOMException.
    Element xmlAttrEl = xmlDoc.createElement (tag);
    // Marks the value as absent with xsi:nil and an empty rawValue attribute.
    xmlAttrEl.setAttribute ("xsi:nil", "true");
    xmlAttrEl.setAttribute("rawValue", "");
    docNode.appendChild(xmlAttrEl);
  }

  
  /**
  * Output a null Attr value as an xml string.
  
  */
  public String nullToXmlString() throws DicomException
  {
    String retXml;
    String indent = "    ";

    // Builds the same nil element as addNullToXmlDoc as text, indented four spaces and ending with
    // a newline.
    retXml = indent+"<"+tag+" xsi:nil=\"true\"" +
      " rawValue=\"\"></"+tag+">\n";

    return new String (retXml);
  }

}// DicomAttr
