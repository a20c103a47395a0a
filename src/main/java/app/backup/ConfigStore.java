/*
 * Turns selected rows of the configuration table into text lines for a backup, and writes such
 * lines back into the table. exportConfig keeps only rows whose name is in a fixed list of
 * resource-named parameters. It wraps each kept row's name and value, base64-encoded through
 * BackupManager, between marker strings read from resources. importConfig takes the name and value
 * lines of one row, decodes them and hands them to updateConfig, which rewrites the row with that
 * name. Import only updates rows that already exist, so a name missing from the table is dropped.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

/**
 * Export and import of the app configuration table.
 */
public class ConfigStore {


    /**
     * Builds the export lines for the exportable configuration rows.
     */
    public static ArrayList<String> exportConfig(Context c, ReservationDbHelper dbHelper) {
        ArrayList<String> xml=new ArrayList<>();

        // Table and column names and every marker string are read from resources. importConfig
        // looks for the same lt and gt markers, so export and import stay in step only while these
        // resources are shared.
        String entityName=c.getResources().getString(R.string.db_tbl_config);
        String BASE_ENTITY=c.getResources().getString(R.string.a0f);
        String[] idDB={ "*" };
        // Selects every column of every row with no filter or order, so rows come in whatever
        // order the database returns them. The cursor is closed at the end of the method.
        Cursor cCfg=dbHelper.getWritableDatabase().query(entityName, idDB, null, null, null, null, null, null);

        String lt=c.getResources().getString(R.string.lt);
        String nlt=c.getResources().getString(R.string.nlt);
        String gt=c.getResources().getString(R.string.gt);
        String dr=c.getResources().getString(R.string.dr);
        String ndr=c.getResources().getString(R.string.ndr);
        String sRoot=c.getResources().getString(R.string.ltt)+BASE_ENTITY+c.getResources().getString(R.string.nltt);

        // Names of the parameters that may be exported. A row whose name matches none of these
        // under String.equals, which is case-sensitive, is left out.
        final String[] exportedParams={
                c.getResources().getString(R.string.app_cfg_param_time_slot_size),
                c.getResources().getString(R.string.app_cfg_param_show_from_hour),
                c.getResources().getString(R.string.app_cfg_param_show_to_hour),
                c.getResources().getString(R.string.app_cfg_param_sms_sign),
                c.getResources().getString(R.string.appCfg_msgSimpleTemplate),
                c.getResources().getString(R.string.appCfg_msgExtTemplate),
                c.getResources().getString(R.string.appCfg_msgRmdTemplate),
                c.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
                c.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
                c.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated),
                c.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled),
                c.getResources().getString(R.string.appCfg_defaultRsvDur),
                c.getResources().getString(R.string.appCfg_defaultRsvRmd),
                c.getResources().getString(R.string.appCfg_defaultRsvSmsRmd),
                c.getResources().getString(R.string.appCfg_paymentUnits),
                c.getResources().getString(R.string.appCfg_webCal_coName),
                c.getResources().getString(R.string.appCfg_webCal_coDescr),
                c.getResources().getString(R.string.appCfg_webCal_coTel),
                c.getResources().getString(R.string.appCfg_webCal_coEma),
                c.getResources().getString(R.string.appCfg_webCal_coLocLat),
                c.getResources().getString(R.string.appCfg_webCal_coLocLng),
                c.getResources().getString(R.string.appCfg_webCal_subDir),
                c.getResources().getString(R.string.appCfg_webCal_pass),
                c.getResources().getString(R.string.appCfg_webCal_orderNo),
                c.getResources().getString(R.string.appCfg_webCal_labelType),
                c.getResources().getString(R.string.app_cfg_param_calendar_layout_type),
                c.getResources().getString(R.string.app_cfg_param_view_days),
                c.getResources().getString(R.string.app_cfg_param_show_days),
                c.getResources().getString(R.string.app_cfg_param_keep_days),
                c.getResources().getString(R.string.app_cfg_param_use_as_label),
                c.getResources().getString(R.string.app_cfg_param_useGsm),
                c.getResources().getString(R.string.appCfg_alertPeriodMs),
        };

        int iRes,exportedIndex=0;
        if (cCfg != null && cCfg.moveToFirst()) {
            iRes=0;
            do {
                boolean isExp=false;
                for(String opt:exportedParams) {
                    if (cCfg.getString(
                            cCfg.getColumnIndex(c.getResources().getString(R.string.tc_cfg_param_name))
                    ).equals(opt)) {
                        isExp=true;break;
                    }
                }

                // In a do-while, continue jumps to the moveToNext test, so a skipped row still
                // advances the cursor and neither counter changes.
                if(!isExp) continue;

                String ss=sRoot;

                // exportedIndex counts only exported rows, so exported rows are numbered 0, 1, 2
                // with no gaps.
                ss+=dr+exportedIndex+gt;
                // Example for the first exported row: sRoot, then dr, 0 and gt, then lt, 0, gt,
                // the encoded name, nlt, 0, gt, then lt, 1, gt, the encoded value, nlt, 1, gt, and
                // last ndr. The second row has the same shape without sRoot and with index 1. A
                // null column reaches base64Encode as the text null because of the string
                // concatenation.
                ss+=lt+"0"+gt
                        +BackupManager.base64Encode(""+cCfg.getString(
                        cCfg.getColumnIndex(c.getResources().getString(R.string.tc_cfg_param_name))))
                        +nlt+"0"+gt;

                ss+=lt+"1"+gt
                        +BackupManager.base64Encode(""+cCfg.getString(cCfg.getColumnIndex(c.getResources().getString(R.string.tc_cfg_param_value))))
                        +nlt+"1"+gt;
                ss+=ndr;

                // iRes rises in step with exportedIndex, so this always appends at the end of the
                // list.
                xml.add(iRes++,ss);
                // only the first exported row carries the root opening tag
                sRoot="";

                exportedIndex++;
            } while(cCfg.moveToNext());
        }

        // With a null cursor or no exported rows, nothing is added and an empty list is returned,
        // so the sRoot text never appears.
        if(cCfg!=null)cCfg.close();

        return xml;
    }



    /**
     * Rewrites the row whose name column equals the name in cv, setting every column cv holds. It
     * returns true whatever number of rows matched, including zero, and inserts nothing.
     */
    public static boolean updateConfig(ContentValues cv, Activity activity, ReservationDbHelper dbHelper) {

        String entityName=activity.getResources().getString(R.string.db_tbl_config);
        String wherePar_id=activity.getResources().getString(R.string.tc_cfg_param_name)+ " = ?";
        // cv.getAsString gives null when cv has no name, and the concatenation then makes the
        // where value the text null.
        String[] whereVal={""+cv.getAsString(activity.getResources().getString(R.string.tc_cfg_param_name))};
        dbHelper.getWritableDatabase().update(
                entityName, cv, wherePar_id, whereVal
        );
        return true;
    }


    /**
     * Reads the name and value lines of an exported row and updates the matching config row.
     */
    public static void importConfig(Activity activity, ReservationDbHelper dbHelper, String[] asCfgData) {

        // One ContentValues collects one row; if several name or value lines appear, the later put
        // replaces the earlier.
        ContentValues cv=new ContentValues();

        final String lt=activity.getResources().getString(R.string.lt);
        final String gt=activity.getResources().getString(R.string.gt);
        try {
            for (String ss : asCfgData ) {
                // Lines starting with lt, 0, gt carry the name and lines starting with lt, 1, gt
                // carry the value; any other line is ignored. The text after the first > up to the
                // end of the line is base64-decoded.
                if(ss.startsWith(lt+"0"+gt)) {
                    cv.put( activity.getResources().getString(R.string.tc_cfg_param_name),
                            BackupManager.base64Decode(ss.substring(ss.indexOf(">")+1,ss.length())));
                }
                else if(ss.startsWith(lt+"1"+gt)) {
                    cv.put( activity.getResources().getString(R.string.tc_cfg_param_value),
                            BackupManager.base64Decode(ss.substring(ss.indexOf(">")+1,ss.length())));
                }
            }
        }catch (Exception ex){
            // Any exception while decoding or reading resources drops the whole row, so no update
            // is made from partial data.
            cv=null;
        }
        if(cv!=null)
            updateConfig(cv, activity, dbHelper);

    }





}
