/*
 * Picks a drawable icon for a file from its path's extension.
 */
package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.R;

import java.util.Locale;

public class FileType {

    /**
     * 根据文件后缀名选择图片
     */
    public static int getResuorceIdByPath(String path) {
        // Lowercasing in Locale.US keeps letters like "I" stable, so "Report.PDF" gives "pdf" and
        // file_type_pdf. A path without a dot uses the whole path as the extension.
        String end = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.US);
        switch (end) {
            case "doc":
            case "docx":
                return R.drawable.file_type_word;
            case "xls":
            case "xlsx":
                return R.drawable.file_type_excel;
            case "ppt":
            case "pptx":
                return R.drawable.file_type_ppt;
            case "pdf":
                return R.drawable.file_type_pdf;
            case "txt":
                return R.drawable.file_type_txt;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                return R.drawable.file_type_image;
            case "mp3":
            case "amr":
            case "wav":
                return R.drawable.file_type_audio;
            case "mp4":
            case "3gp":
            case "avi":
                return R.drawable.file_type_video;
            case "zip":
            case "rar":
                return R.drawable.file_type_zip;
            // Any extension not listed, including the empty one from a name ending in a dot, gets
            // file_type_other.
            default:
                return R.drawable.file_type_other;
        }
    }
}
