/*
 * Collects candidate external storage mount points at construction into a map from path to FsInfo.
 * Entries come from vold.fstab with labels, then from environment variables that match
 * EnvValKeywords, then the default external storage directory. Lines in /proc/mounts then mark
 * matching keys mounted and fill in sizes and filesystem type. With the flag set, directories one
 * level under the default storage are also added. Queries filter that map by flag bits or map a
 * path to its longest matching mount point. HashMap order makes every returned array unordered.
 */
package jp.co.welletro;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageChecker {
 //
 // 外部ストレージのデフォルトパス状態確認等
 //
 
 // 結果取得時のフラグ
 
 static public final int GET_ALL_STORAGE = 0; // 全て取得
 /**
  * Bit flags that can be combined: OMIT_DEFAULT_STORAGE | OMIT_UNMOUNT_STORAGE (3) keeps only
  * mounted, non-default paths.
  */
 static public final int OMIT_DEFAULT_STORAGE = 1; // 標準パスを含まない
 static public final int OMIT_UNMOUNT_STORAGE = 1 << 1; // マウントされていないストレージ情報を含まない

 // ストレージパス情報
 private HashMap<String, FsInfo> storagePaths;
 // 標準で定義されている外部ストレージパス
 private File defaultExternalStorage;
 // 標準で定義されている外部ストレージステータス
 private String defaultExternalStorageState;
 // fstabの存在確認結果
 private boolean fstabExistStatus = false;
 // コンストラクタ時に指定する
 // 標準外部ストレージ直下の未登録マウントポイントも検索する
 private boolean searchUnregisteredMountPointFlag = false;

 // マウントストレージ情報
 public static class FsInfo {
  public String mountPoint = null;
  public String labelForVolume = null;
  public boolean isMounted = false;
  public String fileSystem = null;
  /**
   * -1 means not mounted or not measured.
   */
  public long totalSize = -1;
  public long availableSize = -1;

  public FsInfo() {
   
  }
  public FsInfo(String label) {
   setLabel(label);
  }
  
  public void setFileSystem(String fsType) {
   fileSystem = fsType;
  }
  
  public void setMountStatus(boolean mountStatus) {
   isMounted = mountStatus;
  }
  
  /**
   * The casts to long come before multiplying: 4096 × 2,000,000 = 8,192,000,000, which would
   * overflow int.
   */
  public void setSize(int blockSize, int blockCount, int availBlock) {
   if (isMounted) {
    totalSize = (long)blockSize * (long)blockCount;
    availableSize = (long)blockSize * (long)availBlock;
   } else {
    totalSize = -1;
    availableSize = -1;
   }
  }
  
  public void setLabel(String label) {
   labelForVolume = label;
  }
  
  /**
   * Map values never have mountPoint set; this copy fills it with the key it was found under.
   */
  protected FsInfo clone(String mountPoint) {
   FsInfo clone = new FsInfo();
   clone.mountPoint = mountPoint;
   clone.isMounted = this.isMounted;
   clone.totalSize = this.totalSize;
   clone.availableSize = this.availableSize;
   clone.labelForVolume = this.labelForVolume;
   clone.fileSystem = this.fileSystem;
   
   return clone;
  }
 }

 // constructor
 // 初期化
 public ExternalStorageChecker() {
  initialize(false);
 }
 // 外部ストレージ切り替え用に、ターゲットストレージ直下のフォルダ配置チェックを行う
 public ExternalStorageChecker(boolean flag) {
  initialize(flag);
 }

 //////////////////////////////////////////////////////////////////////////////////
 //
 // public methods
 //
 
 // fstabファイルの存在有無
 public boolean isExistFstabFile() {
  return fstabExistStatus;
 }

 // デフォルトパス
 public String getDefaultStoragePath() {
  return defaultExternalStorage.toString();
 }
 
 // デフォルトの外部ストレージの状態
 public String getDefaultStorageStatus() {
  return defaultExternalStorageState;
 }
 
 // 外部ストレージ総数(マウント済みのものマウントされていないものを含む)
 public int count() {
  return storagePaths.size();
 }

 // 外部ストレージ総数(マウント済みのものマウントされていないものを含まない可能性がある)
 public int count(int getStorageInfo) {
  int count = 0;
  // With flags 0 every entry counts; with OMIT_UNMOUNT_STORAGE only mounted entries count.
  boolean addDefStorage = ((getStorageInfo & OMIT_DEFAULT_STORAGE) == 0);
  boolean nonMountAdd = ((getStorageInfo & OMIT_UNMOUNT_STORAGE) == 0);
  
  String defPath = getDefaultStoragePath();
  
  for (String path : storagePaths.keySet()) {
   FsInfo fsInfo = storagePaths.get(path);
   
   if (path.equals(defPath)) {
    if (addDefStorage) {
     if (fsInfo.isMounted || nonMountAdd) count++;
    }
    continue;
   }
   if (fsInfo.isMounted || nonMountAdd) count++;
  }
  
  return count;
 }

 // 標準外部ストレージディレクトリを含む、ディレクトリ名配列を返す
 // 配列は順番に格納されていない可能性があるため
 // 利用時は各ストレージ情報の詳細変数が格納されているかで繰り返し判断する必要がある
 public String[] getStoragePaths() {
  return getStoragePaths(GET_ALL_STORAGE);
 }
 
 // 標準外部ストレージディレクトリの配置を指定した方法で切り替えられる場合。
 // indexの都合上、non mountタイプのストレージが途中に配置される場合がある。
 // その場合、付随情報を介し、順番に取得する場合の複雑化を防ぐために用意。
 public String[] getStoragePaths(int getStorageInfo) {
  ArrayList<String>paths = new ArrayList<String>();
  boolean addDefStorage = ((getStorageInfo & OMIT_DEFAULT_STORAGE) == 0);
  boolean nonMountAdd = ((getStorageInfo & OMIT_UNMOUNT_STORAGE) == 0);
  
  String defPath = getDefaultStoragePath();
  
  for (String path : storagePaths.keySet()) {
   FsInfo fsInfo = storagePaths.get(path);
   
   if (path.equals(defPath)) {
    if (addDefStorage) {
     if (fsInfo.isMounted) paths.add(path);
     else if (nonMountAdd) paths.add(path);
    }
    continue;
   } 
   if (fsInfo.isMounted) paths.add(path);
   else if (nonMountAdd) paths.add(path);
  }
  // Order follows HashMap iteration, not mount order.
  String[] retString = new String[paths.size()];
  
  return paths.toArray(retString);
 }


 // 比較対象のパス！=ストレージマウントパスだが、前方一致する場合(エクスプローラ上でのフォルダ選択など)
 //    > mntPnt ※※※ ターゲットパスはディレクトリ形式
 // 比較対象のパスがストレージマウントパス上の場合(ファイル選択時)
 //    > nxImg.png ※※※ ターゲットパスはファイル形式
 private int comparePath(String targetString, String mountPoint) {
  // 存在するかチェック
  if (targetString.indexOf(mountPoint) != 0) return -1;
  // そのまま一致か
  if (targetString.length() == mountPoint.length()) return 1;
  // マウントパス上
  String mntOnPath = mountPoint + "/";
  // Returns -1 for no match, 1 for an exact match, 0 for a path under the mount. Mount /mnt/sdcard
  // with /mnt/sdcard2/x gives -1, and with /mnt/sdcard/a.png gives 0.
  if (targetString.indexOf(mntOnPath) != 0) return -1;
  if (targetString.length() == mntOnPath.length()) return 1; // なかなか1が来るケースが無いが一応
  
  return 0;
 }

 // 判断するディレクトリを渡す、当該ディレクトリのストレージ情報が返る

 public FsInfo getExStorageInfo(String targetPath) {
  // マウントパス(key)のリスト
  ArrayList<String> mountPointString = new ArrayList<String>();
  FsInfo retStorageInfo = null;
  // An exact match ends the search and replaces any candidates gathered so far.
  for (String mountPath : storagePaths.keySet()) {
   int chkRes = comparePath(targetPath, mountPath);
   if (chkRes == 0) {
    // 条件に合う可能性があるため保留する
    mountPointString.add(mountPath);
   } else if (chkRes == 1) {
    // 完全一致のキーが見つかったためこのリストのみ採用する
    mountPointString.clear();
    mountPointString.add(mountPath);
    break;
   }
  }
  
  if (mountPointString.size() == 0) {
   // 見つからなかった、ストレージに含まれていないファイルの場合
   retStorageInfo = null;
   
  } else if (mountPointString.size() == 1) {
   // 1つのみ取得できた場合、ほぼそのまま使用可能
   retStorageInfo = storagePaths.get(mountPointString.get(0)).clone(mountPointString.get(0));
   
  } else {
   // マウントストレージが別のストレージをマウントしている場合
   // など
   int maxLength = -1;
   // The longest prefix wins: /mnt/sdcard/external_sd/a matches both /mnt/sdcard and
   // /mnt/sdcard/external_sd, and the latter is chosen.
   int rIndex = 0;
   for (int i = 0; i < mountPointString.size(); i++) {
    int targetLength = mountPointString.get(i).length();
    if (targetLength > maxLength) {
     maxLength = targetLength;
     rIndex = i;
    }
   }
   retStorageInfo = storagePaths.get(mountPointString.get(rIndex))
     .clone(mountPointString.get(rIndex));
  }
  
  return retStorageInfo;
 }

 //////////////////////////////////////////////////////////////////////////////////
 private void initialize(boolean flag) {
  // The order matters. Fstab entries go in first, the environment step adds only missing keys so
  // fstab labels survive, and checkMountedStorage must run last to update existing keys.
  searchUnregisteredMountPointFlag = flag;

  // get default status of external storage
  defaultExternalStorage = Environment.getExternalStorageDirectory();
  defaultExternalStorageState = Environment.getExternalStorageState();
  
  storagePaths = new HashMap<String, FsInfo>();
  
  // fstabから取得
  getPathFromFstab();
  
  // 環境変数
  getPathFromEnvVal();
  
  checkMountedStorage();
 }
 // fstabから取得
 // ・外部ストレージの情報は、マウントポイントに保存
 // ・fstabファイルの存在有無は、fstabExistStatus 変数に保管
 //
 public void getPathFromFstab() {

  try {
   BufferedReader bst = new BufferedReader(new FileReader("/system/etc/vold.fstab"));
   // Matches lines starting dev_mount or fuse_mount; group 2 becomes the label and group 3 the map
   // key.
   Pattern p = Pattern.compile("^(dev|fuse)_mount\\s+(\\S+)\\s+(\\S+)");
   String line;
   while ((line = bst.readLine()) != null){
    Matcher m = p.matcher(line);
    if (m.find()){
     storagePaths.put( m.group(3), new FsInfo(m.group(2)));
    }
   }
   bst.close();
   // Set only after the whole file has been read.
   fstabExistStatus = true;
  } catch (FileNotFoundException e) {
   // not this device.
   fstabExistStatus = false;
  } catch (IOException e) {
   fstabExistStatus = false;
  }
 }

 // for env values
 private static final String[] EnvValKeywords = {
  "^EXTERNAL_STORAGE_ALL$", "\\s*:\\s*", "^SECONDARY_STORAGE$", "\\s*:\\s*", 
  "^SECOND_VOLUME_STORAGE$", null, "^THIRD_VOLUME_STORAGE$", null,
  "^INTERNAL_STORAGE\\d*$", null,
  "^EXTERNAL_STORAGE\\d*$", null, "^EXTERNAL_[A-Z0-9]+_STORAGE\\d*$", null,
  "^EXTERNAL_STORAGE_[A-Z0-9]+$", null, "^EXTERNAL_REMOVABLE_SDCARD\\d*$", null
 };
 
 // 環境変数から書き込み可書き込み可能パスを探す
 private void getPathFromEnvVal() {
  
  Map<String, String> envVal = System.getenv();
  
  Iterator<String> it = envVal.keySet().iterator();
  while (it.hasNext()) {
   String key = it.next();
   
   for (int i = 0; i < EnvValKeywords.length; i+=2) {
    // The first matching pair handles a key; the break skips later patterns.
    if (key.matches(EnvValKeywords[i])) {
     if (EnvValKeywords[i+1] == null) { // 値のみ処理
      String targetValue = envVal.get(key);
      // Empty values are skipped, and existing keys are never replaced.
      if (targetValue.length() > 0 && storagePaths.containsKey(targetValue) == false) { 
       storagePaths.put(targetValue, new FsInfo());
      }
      break;
     }
     else { // リストタイプは区切り文字で分割する
      String [] values = envVal.get(key).split(EnvValKeywords[i+1]);
      for (String v: values) {
       if (v.length() > 0 && storagePaths.containsKey(v) == false) {
        storagePaths.put(v, new FsInfo());          
       }   
      }
      break;
     }
    }
   }
  }
  // makes sure that default external storage path is contained in "storagePaths"
  String defp = defaultExternalStorage.toString();
  if (storagePaths.containsKey(defp) == false) {
   // not found
   storagePaths.put(defp, new FsInfo());
  }
  
 }
 
 // 実際に存在する分のストレージの詳細・マウント状態を格納する
 private FsInfo getFilledFsInfo(FsInfo fsInfo, String mountPoint, String fsType) {
  
  // Called only for lines found in /proc/mounts. Reusing the passed object keeps its label, and
  // the mount status must be set before setSize, which checks it.
  StatFs fsData = new StatFs(mountPoint);
  if (fsInfo == null) {
   fsInfo = new FsInfo();
  }
  fsInfo.setMountStatus(true); // this point is mounted mount point? maybe not always mounted.
  fsInfo.setSize(fsData.getBlockSize(), fsData.getBlockCount(), fsData.getAvailableBlocks());
  fsInfo.setFileSystem(fsType);
  
  return fsInfo;
 }
 
 /**
  * Default /mnt/sdcard: /mnt/sdcard/usb is true, /mnt/sdcard/usb/x is false (deeper), and
  * /mnt/sdcard/.android_secure is false (hidden).
  */
 private boolean isUnregisteredMountPoint(String fullDirPath, String defaultStoragePath) {
  String lineCap = null;
  // 直接のマウントストレージであるか(直下/.では無いか) キーがそのまま記載されているか
  if (fullDirPath.indexOf(defaultStoragePath + "/") != 0) return false;
  lineCap = fullDirPath.substring(defaultStoragePath.length() + 1);
  // 次の/以降がなければ直下
  if (lineCap.indexOf("/") > 0) return false;
  // 隠しディレクトリを除く
  if (lineCap.indexOf(".") == 0) return false;

  return true;
 }
 
 // マウントストレージの検索
 private void checkMountedStorage() {
  // 同じキーのストレージ情報があった場合にはその対象のキーを更新する
  String mountPointStr;
  BufferedReader stBuff = null;
  try {
   String defaultExtStr = defaultExternalStorage.toString();
   stBuff = new BufferedReader(new FileReader("/proc/mounts"));
   while ((mountPointStr = stBuff.readLine()) != null) {
    // [0]class [1]mount point [2]file format
    String[] minfo = mountPointStr.split("\\s+");

    FsInfo fsInfo;
    if (storagePaths.containsKey(minfo[1])) {
     // 既定のストレージマウントポイントの場合
     fsInfo = storagePaths.get(minfo[1]);
     storagePaths.put(minfo[1], getFilledFsInfo(fsInfo, minfo[1], minfo[2]));
      
    }else if (searchUnregisteredMountPointFlag && isUnregisteredMountPoint(minfo[1], defaultExtStr)) {
     // 標準ストレージ直下に追加されたキーのストレージの場合
     storagePaths.put(minfo[1], getFilledFsInfo(null, minfo[1], minfo[2]));
    }
   }
  } catch (FileNotFoundException e) {
   // Unlike a missing fstab, failure to read /proc/mounts aborts construction.
   throw new RuntimeException(e);
  } catch (IOException e) {
   throw new RuntimeException(e);
  } finally {
   if (stBuff != null) {
    try { stBuff.close(); } catch (IOException e) {  }
   }
  }
 }
}
