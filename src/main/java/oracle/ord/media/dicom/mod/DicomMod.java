/*
 * Describes one DICOM module as a name, an id, a mandatory flag and a list of attribute entries.
 * Each entry is a group number, element number, value-multiplicity limit and mandatory flag,
 * stored at the same index of four parallel arrays. Entries are appended with add, and that index
 * is the key for every getAttr accessor. DicomModVal walks indexes 0 to length()-1 in insertion
 * order.
 */
package oracle.ord.media.dicom.mod;

public class DicomMod {

  /** Definition of the Common Dicom Module **/
  
  public DicomMod( String mod_name, 
            int mod_id, 
            boolean mod_man ) {
                                
    mod_name_ = mod_name;
    mod_id_   = mod_id;
    mod_man_  = mod_man;
    
    gnum_ = new int[20];
    enum_ = new int[20];
    vm_   = new int[20];
    man_  = new boolean[20];
    num_entry_ = 0;
 }
  
  public void add(int gnum, int enum_entry, int vm, boolean man ) {
    gnum_[num_entry_] = gnum;
    enum_[num_entry_] = enum_entry;
    vm_[num_entry_]   = vm;
    man_[num_entry_]  = man;
    num_entry_++;
  }
  
  public int length() {
    return num_entry_;
  }
 
  /**
   * Linear scan that returns the first index whose tag matches, or -1 if none does, so check the
   * result before passing it to the accessors.
   */
  public int getID(int gnum, int enum_entry) { 
    for ( int i=0; i<num_entry_; i++ ) {
      if ( enum_[i] == enum_entry &&
           gnum_[i] == gnum )
        return i;
    }
    return -1;
  }
  
  public int getAttrGrpNum(int id) {
    return gnum_[id];
  }
  
  public int getAttrElemNum(int id) {
    return enum_[id];
  }

  public int getAttrVm(int id) {
    return vm_[id];
  }
  
  public boolean getAttrMandatory(int id) {
    return man_[id];
  }
  
  public String getModuleName() {
    return mod_name_;
  }
  
  public int getModuleID() {
    return mod_id_;
  }
  
  public boolean isMandatory() {
    return mod_man_;
  }
  
  int[] gnum_;
  
  int[] enum_;
  
  int[] vm_;
  
  boolean[] man_; 
  
  String mod_name_;
  
  int mod_id_;
  
  boolean mod_man_;
  
  int num_entry_;
}
