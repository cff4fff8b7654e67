/*
 * Pairs a module definition with the attribute values collected for it, and writes them out as a
 * DOM element or as an indented XML string. Both writers follow the definition's entry order, not
 * the order values were added. Values whose tag the module does not list are never written.
 * Conformance checking decides whether an oversize or missing mandatory attribute throws or is
 * written anyway.
 */
package oracle.ord.media.dicom.mod;

import oracle.ord.media.dicom.attr.DicomAttr;
import oracle.ord.media.dicom.attr.DicomAttrDef;
import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DicomModVal {
    
  public DicomModVal(DicomMod mod) {
    mod_ = mod;
    attr_ = new DicomAttrValue[10];
    num_entry_ = 0; 
  }
  
  public void add(DicomAttrValue attr) {
    // The array grows right after it fills, doubling its size, so the next add always has a free
    // slot. For example, the tenth add makes num_entry_ 10, which equals the length, and the array
    // becomes 20.
    attr_[num_entry_++] = attr;
    if ( num_entry_ == attr_.length ) {
      DicomAttrValue attr_temp[] = 
        new DicomAttrValue[attr_.length * 2];
      for ( int i=0; i<attr_.length; i++ )
        attr_temp[i] = attr_[i];
      attr_ = attr_temp;
    }
  }
  
  public void addToXmlDoc(Document dMDoc, Node parent) throws DicomException {
    Element mod_node = dMDoc.createElement(mod_.getModuleName());
    for ( int i=0; i<mod_.length(); i++ ) {
      int gnum = mod_.getAttrGrpNum(i);
      int enum_entry = mod_.getAttrElemNum(i);
      int vm = mod_.getAttrVm(i);
      boolean man = mod_.getAttrMandatory(i);
      DicomAttrValue attr = findAttr(gnum, enum_entry);
      if ( attr != null ) {
        int vm_cur = attr.getNumEntry();
        // A vm of zero or less means no limit; only a positive limit is checked against the stored
        // value count.
        if ( vm > 0 && vm_cur > vm ) {
          if ( DicomEngine.isConformanceCheckingEnabled() ) {
            throw new DicomModException("XML validation failure, "+ 
              "attribute exceed default length <" + gnum + "," + enum_entry +
              ">", DicomException.DICOM_EXCEPTION_NOT_DICOM);
          }
        }
        // With checking off, an oversize attribute is still written as it is.
        attr.addToXmlDoc(dMDoc, mod_node);
      } else if ( man == true ) {
        if ( DicomEngine.isConformanceCheckingEnabled() ) {
          throw new DicomModException("XML validation failure, " +
            "mandatory attribute not present <" + gnum + "," + enum_entry +
            ">", DicomException.DICOM_EXCEPTION_NOT_DICOM);
        }  
        /* Add content of length 0 when mandatory attribute is not present */
        DicomAttr attr_def = DicomAttrDef.getAttr(gnum, enum_entry);
        attr_def.addNullToXmlDoc(dMDoc, mod_node);         
      }
    }
    // The module element is attached only after every entry succeeds, so a thrown validation error
    // leaves parent unchanged.
    parent.appendChild(mod_node);
  }

  public String toXmlString() throws DicomException {
    String mod_name = mod_.getModuleName();
    String xml = new String("  <" + mod_name + ">\n");
    
    for ( int i=0; i<mod_.length(); i++ ) {
      int gnum = mod_.getAttrGrpNum(i);
      int enum_entry = mod_.getAttrElemNum(i);
      int vm = mod_.getAttrVm(i);
      boolean man = mod_.getAttrMandatory(i);
      /* Search through its data member resource */
      DicomAttrValue attr = findAttr(gnum, enum_entry);
      if ( attr != null ) {
        int vm_cur = attr.getNumEntry();
        if ( vm > 0 && vm_cur > vm ) {
          if ( DicomEngine.isConformanceCheckingEnabled() ) {
            throw new DicomModException("XML validation failure, "+ 
              "attribute exceed default length <" + gnum + "," + enum_entry +
              ">", DicomException.DICOM_EXCEPTION_NOT_DICOM);
          }
        }
        // The attribute's own string form is appended between the two-space-indented module tags.
        xml += attr.toXmlString();
      } else if ( man == true ) {
        if ( DicomEngine.isConformanceCheckingEnabled() ) {
          throw new DicomModException("XML validation failure, " +
            "mandatory attribute not present <" + gnum + "," + enum_entry +
            ">", DicomException.DICOM_EXCEPTION_NOT_DICOM);
        }  
        /* Add content of length 0 when mandatory attribute is not present */
        DicomAttr attr_def = DicomAttrDef.getAttr(gnum, enum_entry);
        xml += attr_def.nullToXmlString();
      }
    }
    
    return xml + "  </" + mod_name + ">\n";
  }
  
  /**
   * Returns the first stored value carrying the tag, or null when none does, which the writers
   * treat as an absent attribute.
   */
  public DicomAttrValue findAttr(int group, int enumg) {
    for ( int i=0; i<num_entry_; i++ )
      if ( attr_[i].hasTag(group, enumg) ) {
        return attr_[i];
      }
    return null;
  }

  DicomAttrValue[] attr_;

  DicomMod mod_;
  int num_entry_;
}
