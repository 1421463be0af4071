/*
 * Turns chat text into HTML by replacing backtick emotion symbols with image markup and escaping
 * all other characters, and resolves gift ids to locally cached PNG files. string2Symbol walks the
 * text once, using parallel character tables to recognise one-, two- and three-character symbols
 * after a backtick, and takes the image name at the same position in EMO_FILENAME. giftId2FileName
 * checks giftList and the PNG folder; when the file is missing it sets the shared fileUrl and
 * fileName fields, submits a DownPng task to the fixed thread pool, and blocks until the task
 * reports the result.
 */
package com.welvidor.natives.ivp.chatroom;

import air.ivp.R;

import android.content.Context;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.FilesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ChatEmotion {
	/**
	 * Gift ids known to the download logic; giftId2FileName returns null for any id not present
	 * here, so the list must be filled before lookups.
	 */
	public static List<GiftInfo> giftList=new ArrayList<GiftInfo>();
	public static final Integer[] EMO_IMAGES = {R.drawable.a_emo_000_nosebleed, R.drawable.a_emo_001_panic, 
			R.drawable.a_emo_002_agony, R.drawable.a_emo_003_drooling, R.drawable.a_emo_004_depressed, R.drawable.a_emo_005_chuckle, 
			R.drawable.a_emo_006_sweating, R.drawable.a_emo_007_flashing, R.drawable.a_emo_008_yawn, R.drawable.a_emo_009_giggle, 
			R.drawable.a_emo_010_cry, R.drawable.a_emo_011_smile, R.drawable.a_emo_012_kiss2, R.drawable.a_emo_013_angry, 
			R.drawable.a_emo_014_mischief, R.drawable.a_emo_015_surprised, R.drawable.a_emo_016_embarassed, R.drawable.a_emo_017_bye, 
			R.drawable.a_emo_018_shy, R.drawable.a_emo_019_apathy, R.drawable.a_emo_020_frustrated, R.drawable.a_emo_021_laugh, 
			R.drawable.a_emo_022_leer, R.drawable.a_emo_023_pity, R.drawable.a_emo_024_present, R.drawable.a_emo_025_kiss, 
			R.drawable.a_emo_026_like, R.drawable.a_emo_027_sun, R.drawable.a_emo_028_victory, R.drawable.a_emo_029_hamburger, 
			R.drawable.a_emo_030_moon, R.drawable.a_emo_032_applause, R.drawable.a_emo_033_applause, R.drawable.a_emo_034_applause, 
			R.drawable.a_emo_035_applause, R.drawable.a_emo_036_applause, R.drawable.a_emo_037_applause, R.drawable.a_emo_038_applause, 
			R.drawable.a_emo_039_applause, R.drawable.a_emo_040_applause, R.drawable.a_emo_041_applause, R.drawable.a_emo_042_applause, 
			R.drawable.a_emo_043_applause, R.drawable.a_emo_044_applause, R.drawable.a_emo_045_applause, R.drawable.a_emo_046_applause };
	
	/**
	 * Image file names indexed by the symbol positions of the character tables below;
	 * string2Symbol passes the entry at a matched index to JavaScriptHelper.doEmotionHtml.
	 */
	public static final String[] EMO_FILENAME = { "emo_000_nosebleed.png", "emo_001_panic.png", "emo_002_agony.png", 
		"emo_003_drooling.png", "emo_004_depressed.png", "emo_005_chuckle.png", "emo_006_sweating.png", 
		"emo_007_flashing.png", "emo_008_yawn.png", "emo_009_giggle.png", "emo_010_cry.png", 
		"emo_011_smile.png", "emo_012_kiss2.png", "emo_013_angry.png", "emo_014_mischief.png", 
		"emo_015_surprised.png", "emo_016_embarassed.png", "emo_017_bye.png", "emo_018_shy.png", 
		"emo_019_apathy.png", "emo_020_frustrated.png", "emo_021_laugh.png", "emo_022_leer.png", 
		"emo_023_pity.png", "emo_024_present.png", "emo_025_kiss.png", "emo_026_like.png", 
		"emo_027_sun.png", "emo_028_victory.png", "emo_029_hamburger.png", "emo_030_moon.png", 
		"emo_032_applause.png", "emo_033_applause.png", "emo_034_applause.png", "emo_035_applause.png",
		"emo_036_applause.png", "emo_037_applause.png", "emo_038_applause.png", "emo_039_applause.png",
		"emo_040_applause.png", "emo_041_applause.png", "emo_042_applause.png", "emo_043_applause.png",
		"emo_044_applause.png", "emo_045_applause.png", "emo_046_applause.png" };
	
	/**
	 * The 46 symbols; emoFirstChars, secondChars and thirdChars spell these same entries position
	 * by position without the leading backtick, so edits here must be kept in step with those
	 * tables and with EMO_FILENAME.
	 */
	public static final String[] EMO_SYMBOLS_IVP = { "`狂笑", "`大笑","`惊讶", "`害羞", 
		"`窃笑", "`发怒", "`大哭", "`色色", "`坏笑", "`发火", "`汗",  
		"`贼笑", "`欢迎", "`再见", "`白眼", "`挖鼻", "`赞", "`胜利", "`欧耶", "`抱拳", "`囧", 
		"`淡定", "`挑眉", "`抽", "`神马", "`开心", "`给力", "`飞吻", "`眨眼", "`V5", "`来吧", "`困惑", "`地雷", "`菜刀", 
		"`卖萌", "`审视", "`无语", "`无奈", "`亲亲", "`勾勾", "`后后", "`吐血", "`啊哦", "`媚眼", "`愁人", "`肿么了" };
	
	/**
	 * First character of each symbol, indexed like EMO_FILENAME; '大', '发' and '无' each appear
	 * twice, so a first-character match alone does not identify a symbol.
	 */
	private static char[] emoFirstChars = {'狂', '大', '惊', '害', '窃', '发', '大', '色', '坏', '发',   
        '汗', '贼', '欢', '再', '白', '挖', '赞', '胜', '欧', '抱', '囧', '淡', '挑', '抽', '神', '开',   
        '给', '飞', '眨', 'V', '来', '困', '地', '菜', '卖', '审', '无', '无', '亲', '勾',   
        '后', '吐', '啊', '媚', '愁', '肿'}; 

	
	/**
	 * Positions whose symbol is a single character after the backtick; their secondChars and
	 * thirdChars slots hold a space.
	 */
	private static int[] singleCharIndexes = {10, 16, 20, 23};
	
	/**
	 * Two-character positions in ascending order; this order decides which entry is tried first
	 * when several share a first character.
	 */
	private static int[] doubleCharIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 17, 18, 19, 21, 22, 24, 
		25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44 };

	/**
	 * The only three-character symbol; its third character is the one non-space entry of
	 * thirdChars.
	 */
	private static int[] tripleCharIndexes = { 45 };
	
	private static char[] secondChars = { '笑', '笑', '讶', '羞', '笑', '怒', '哭', '色', '笑', '火', ' ', 
		'笑', '迎', '见', '眼', '鼻', ' ', '利', '耶', '拳', ' ', '定', '眉', ' ', '马', '心', '力', 
		'吻', '眼', '5', '吧', '惑', '雷', '刀', '萌', '视', '语', '奈', '亲', '勾', '后', '血', '哦', '眼', '人', '么' };
		
	private static char[] thirdChars = {  ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 
		' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 
		' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '了' };
	
	/**
	* @param string 输入信息
    * @return string 将其中的表情符号替换为表情HTML后的字符串
    * 
    **/   
	public static String string2Symbol(String string) {   
        // string must not be null, since toCharArray is called on it directly; an empty string
        // gives an empty result.
        char[] chars = string.toCharArray();   
        int len = chars.length;   
  
        
        // Holds the matched symbol position, or -1 while no symbol has been found for the current
        // backtick.
        int index = -1;//默认值为-1   
        String html = "";
       
        for (int i = 0; i < len; i++) {  //扫描开始   
            char chari = chars[i];   
            // For example, "a`汗<b" gives "a", then the HTML for EMO_FILENAME[10], then "&lt;b".
            if (chari== '`') {    //碰到`号就认为找到希望了（尽管也有不是的情况）   
                //如果`之后没有东西了，就直接追加`   
                if (i >= len - 1) {   
                    index = -1;   
                    html += chari;   
                } 
                else {   
                    char nextChar = chars[i + 1];
                    index = -1;
                    int j = 0;   
                    //下面有三种`后的字符长度：单字、二字、三字的表情
                    for (j = 0; j < singleCharIndexes.length; j++) {  //先对一个字符的表情进行比较
                    	if (nextChar == emoFirstChars[singleCharIndexes[j]]) {   
                            index = singleCharIndexes[j];
                            html += JavaScriptHelper.doEmotionHtml(EMO_FILENAME[index]);
                            i++;
                            break;
                        }         	  
                    }
                    if (index == -1) {    //不是单字的，就看nextChar在不在二字表情的头上   
                    	// The two-character check reads chars[i + 2], so skipping it here also
                    	// keeps that index inside the array.
                    	if (i >= len - 2) {
                    		index = -1;    //剩余字符不够二字表情，下面按普通字符追加
                    	}
                    	else {
                    	for (j = 0; j < doubleCharIndexes.length; j++) {   
                            if (nextChar == emoFirstChars[doubleCharIndexes[j]]) { //第一个字相同 对比第二个字   
                                // For example, "`大哭" first hits position 1 ('大'), whose second
                                // character '笑' differs, so index is reset and the scan goes on to
                                // position 6, where '哭' matches and EMO_FILENAME[6] is used.
                                index = doubleCharIndexes[j];//接着比较，看看第二个字是否也一样。             
                                if (chars[i + 2] == secondChars[index]) {
                                	html += JavaScriptHelper.doEmotionHtml(EMO_FILENAME[index]);
                                	i += 2;
                                	break;
                                }   
                                else {   
                                	// Resetting here lets the loop try later positions with the
                                	// same first character and leaves -1 if none fits.
                                	index = -1;
                                }
                            }     
                        }   
                    	
	                    if (index == -1) {   //还是-1？那就再看看三字的表情（例如“肿么了”） 
	                    	// Needs chars[i + 3]; for "`肿么了" at i = 0, len is 4 and the check
	                    	// passes, while "`肿么" with len 3 stops here.
	                    	if (i >= len - 3) {
	                    		index = -1;    //剩余字符不够三字表情，下面按普通字符追加
	                    	}
	                    	else {
		                    	for (j = 0; j < tripleCharIndexes.length; j++) {   
		                            if (nextChar == emoFirstChars[tripleCharIndexes[j]]) { //第一个字相同 对比第二个字   
		                            	index = tripleCharIndexes[j];//接着比较，看看第二个字是否也一样。             
		                                if (chars[i + 2] == secondChars[index]) {
		                                	if (chars[i + 3] == thirdChars[index]) {
			                                	html += JavaScriptHelper.doEmotionHtml(EMO_FILENAME[index]);
			                                	i += 3;
			                                	break;
		                                	}
		                                	else {
		                                		index = -1;
		                                	}
		                                }   
		                                else {   
		                                	index = -1;
		                                }
		                            }   
	                    		}
	                    	}
	                    }
	                    }
                    }   
                    
                    // An unmatched backtick is kept raw and i is not advanced, so the characters
                    // after it are processed normally on the next iterations.
                    if (index == -1) {  //都不是表情符号，按普通字符追加
                    	html += chari;
                    }   
                }   
            }
            else {       
            	// Characters such as < and & in user text come out as entities instead of markup.
            	html += escapeHtmlChar(chari);
            }
        }    
          
        return html;   
    }  
	
	
	/**
	 * Maps the five characters with special meaning in HTML text and attributes to entities and
	 * returns every other character unchanged.
	 */
	private static String escapeHtmlChar(char c) {
		switch (c) {
			case '&': return "&amp;";
			case '<': return "&lt;";
			case '>': return "&gt;";
			case '"': return "&quot;";
			case '\'': return "&#39;";
			default: return String.valueOf(c);
		}
	}
	
	 //下载礼品皮肤图片
	 public static String giftId2FileName(Context context ,int giftId)
	 {
		 //先判断图片文件夹路径有没有配置
		 if(CommonData.PNG_DIR==null||CommonData.PNG_DIR.equals("")){
	        	return null ;
	     }
		 // The same name serves as the local file under PNG_DIR and the suffix of the download
		 // URL; for giftId 12 it is "12.png".
		 String fileName=giftId+".png";
		 String filePath=CommonData.PNG_DIR+fileName;
		 String fileurl=CommonData.pngFilePath+fileName;
		 // The first matching entry decides the result; only after a caught exception does the
		 // scan continue, ending in null when no later entry matches.
		 for(int i=0;i<giftList.size();i++)
		 {
			GiftInfo g=giftList.get(i); 
			if(g.getGiftId()==giftId){
				boolean isExists=isFileExist(filePath); 
				if(isExists){
					return giftId+".png";
				}else{
					// DownPng reads these shared static fields when it runs, so both must be set
					// before the task is submitted.
					fileUrl=fileurl;
					ChatEmotion.fileName=fileName;
					DownPng task=new DownPng();
					Future future =mExecutorService.submit(task);
					try {
						// get() blocks the caller until the download ends; DownPng returns "1" for
						// success and "0" for failure.
						if(future.get().toString().equals("1")){
							return giftId+".png";
						}
						else{
							return null;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} 
				}
			}
		 }
		 return null;
	 }
	 
	 /**
	  * Downloads fileUrl into PNG_DIR plus fileName and reports the outcome as a string that
	  * giftId2FileName compares.
	  */
	 @SuppressWarnings("rawtypes")
	private static class DownPng implements Callable{	
			@Override
			public Object call() throws Exception {
				HttpURLConnection conn=null;
				InputStream is=null;
				FileOutputStream fos=null;
				File file1=null;
				try{
					URL url = new URL(fileUrl);
					conn= (HttpURLConnection)url.openConnection();
					String agent = System.getProperty("http.agent");
					conn.setRequestProperty("User-Agent",agent);
				    conn.setDoInput(true);
				    conn.connect();
				    is = conn.getInputStream();
				    // The target file is created only after the connection yields an input stream,
				    // so a failed connect leaves no file behind.
				    file1=new File(CommonData.PNG_DIR+fileName);
				    file1.createNewFile();
				    fos = new FileOutputStream(file1);
				    byte[] buffer = new byte[1024];
				    int len = 0;
				    while((len=is.read(buffer))!=-1){
				     fos.write(buffer,0,len);
				     fos.flush();
				    }
				    fos.close();
				    return "1";//下载成功
				}catch (Exception e) {
					e.printStackTrace();
					// The partial file is deleted after its stream is closed, so a later
					// isFileExist check does not treat a truncated image as cached.
					FilesUtil.closeQuietly(fos);
					if(file1!=null){
						file1.delete();
					}
				}finally{
					FilesUtil.closeQuietly(is);
					FilesUtil.closeQuietly(fos);
					if(conn!=null){
						conn.disconnect();
					}
				}
				return "0";//下载失败
			}
		 }
	 
	 
	
     /**
      * True when a file or directory exists at the given path.
      */
     private static boolean isFileExist(String fileName){   
         	File f = new File(fileName);   
         	return f.exists();
     } 
     
     private static AsyncImageLoader mImageLoader;
     private static String fileName;
     private static String fileUrl;
     /**
      * Each giftId2FileName call that waits on a download holds one of these five threads until
      * the download ends.
      */
     private static final int nThreadPoolSize=5;
     private static ExecutorService mExecutorService = Executors.newFixedThreadPool(nThreadPoolSize);
     
     /**
      * Ten entries, the same count as COLORBARNAME.
      */
     public static final String[] COLORBARTITLE = {"非常好听", "好", " 加油",  
    	"冒个泡", "你真棒", "啪啪啪", "太感动了", "太强悍了", "赞", "真好听"};
     
     public static final String[] COLORBARNAME = {"c001", "c002", "c003", 
    	"c004", "c005", "c006", "c007", "c008", "c009", "c010"};
     
     
     
}
