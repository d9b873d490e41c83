/*
 * Shows a dialog at the bottom of the screen with two linked pickers, one for province and one for
 * city, and passes the chosen pair to a listener when the done button is tapped. The constructor
 * first calls loadData, which parses the bundled province_data.xml asset through CityXmlHandler
 * into flat lookup maps keyed by name. The pickers are then filled from those maps. Changing the
 * province refills the city picker from cityMap. The chosen names are kept in fields that the
 * click handler reads. District and zipcode maps are built as well, but the listener receives only
 * the province and city names.
 */
package com.taltarel.shangkeduo.views.citypicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.app.SKDApp;
import com.taltarel.shangkeduo.views.citypicker.picker.PickerSettings;
import com.taltarel.shangkeduo.views.citypicker.picker.PickerUI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 省市选择弹窗
 */
public  class CityPickerDialog implements View.OnClickListener {
    private Dialog dialog;
    /**
     * Null until setOnCitySelectedListener is called; onClick checks for null before using it.
     */
    private OnCitySelectedListener listener;


    private PickerUI provincePicker;
    private PickerUI cityPicker;

    /**
     * Province names in file order, set by loadData and used as the province picker's items; it
     * stays null if parsing throws before it is assigned.
     */
    protected String provinceNames[];
    /**
     * Maps a province name to its city names in file order; read each time the province picker
     * reports a new value.
     */
    protected Map<String, String[]> cityMap = new HashMap<String, String[]>();
    /**
     * Keyed by city name alone, so if two provinces have a city with the same name, the entry put
     * later replaces the earlier one.
     */
    protected Map<String, String[]> districtMap = new HashMap<String, String[]>();
    /**
     * Maps a district name to its zipcode, also keyed by name alone; a later duplicate name
     * overwrites the earlier zipcode.
     */
    protected Map<String, String> zipcodeMap = new HashMap<String, String>();
    /**
     * Seeded by loadData with the first province and its first city, then updated by the picker
     * listeners; onClick reports these two values.
     */
    protected String selectedProvince;
    protected String selectedCity;
    protected String selectedDistrict = "";
    protected String selectedZipcode = "";

    /**
     * Called with the province and city names held in the dialog fields at the moment done is
     * tapped.
     */
    public interface OnCitySelectedListener {
         void onCitySelected(String province, String city);

    }


    public  CityPickerDialog(final Context context) {
        // Must run first, because the province picker's items come from provinceNames and the
        // listeners read cityMap.
        loadData();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_citypick, null);


        view.findViewById(R.id.tv_mCancelChoose).setOnClickListener(this);
        view.findViewById(R.id.tv_mDoneChoose).setOnClickListener(this);
        provincePicker = (PickerUI) view.findViewById(R.id.picker_province);
        cityPicker = (PickerUI) view.findViewById(R.id.picker_city);


        // Both pickers share one settings object: no blur, no auto dismiss, and items that cannot
        // be clicked.
        final PickerSettings settings = new PickerSettings.PickerSettingsBuilder()
                .withBlur(false).withAutoDismiss(false)
                .withItemsClickable(false).build();
        cityPicker.setSettings(settings);
        provincePicker.setSettings(settings);

        // On a province change, store the new name and replace the city picker's items with that
        // province's cities; selectedCity is changed only by the city listener below.
        provincePicker.setOnClickItemPickerUIListener(new PickerUI.OnItemClickListener() {

            @Override
            public void onItemClick(int pickerId, int position, String newVal) {
                selectedProvince = newVal;
                cityPicker.updateItems(context,new ArrayList<>(Arrays.asList(cityMap.get(selectedProvince))));
            }
        });
        // Arrays.asList gives a fixed-size list, so the names are copied into a resizable
        // ArrayList before being handed to the picker.
        provincePicker.setItems(context, new ArrayList(Arrays.asList(provinceNames)));


        cityPicker.setOnClickItemPickerUIListener(new PickerUI.OnItemClickListener() {

            @Override
            public void onItemClick(int pickerId, int position, String newVal) {
                selectedCity = newVal;
            }
        });
        dialog = new Dialog(context, R.style.PickerDialog);
        dialog.setContentView(view);
        // Assigning params.flags outright replaces any flags the window already had, leaving
        // FLAG_DIM_BEHIND as the only one set.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;//背景支持片暗部效果
        window.setAttributes(params);


        // Every time the dialog is shown, both pickers go back to their first item; the stored
        // selection fields are not reset here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                cityPicker.setSelection(0);
                provincePicker.setSelection(0);
            }
        });
    }


    /**
     * Parses the asset with SAX and flattens the province, city and district tree into
     * provinceNames, cityMap, districtMap and zipcodeMap. The selection fields start as the first
     * province, its first city, and that city's first district and zipcode. Any Throwable is
     * caught and printed, so whatever was filled before the failure stays as it is.
     */
    private void loadData() {
        // Opens the asset through the application instance, not through the context passed to the
        // constructor.
        AssetManager asset = SKDApp.getInstance().getAssets();
        InputStream input;
        try {
            input = asset.open("province_data.xml");
            // 创建一个解析xml的工厂对象
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // 解析xml
            SAXParser parser = spf.newSAXParser();
            CityXmlHandler handler = new CityXmlHandler();
            parser.parse(input, handler);
            input.close();
            // 获取解析出来的数据
            List<ProvinceModel> provinceList = handler.getProvinces();
            if (provinceList!=null && !provinceList.isEmpty()) {
                selectedProvince = provinceList.get(0).getName();
                List<CityModel> cityList = provinceList.get(0).getCities();
                if (cityList!=null && !cityList.isEmpty()) {
                    selectedCity = cityList.get(0).getName();
                    List<DistrictModel> districtList = cityList.get(0).getDistricts();
                    selectedDistrict = districtList.get(0).getName();
                    selectedZipcode = districtList.get(0).getZipcode();
                }
            }

            // Sized to the province count, so index i matches provinceList; for example, three
            // provinces fill indices 0 to 2.
            provinceNames = new String[provinceList.size()];

            for (int i=0; i<provinceList.size(); i++) {
                // 遍历所有省的数据
                provinceNames[i] = provinceList.get(i).getName();
                List<CityModel> cityList = provinceList.get(i).getCities();
                String[] cityNames = new String[cityList.size()];

                for (int j=0; j<cityList.size(); j++) {
                    // 遍历省下面的所有市的数据
                    cityNames[j] = cityList.get(j).getName();
                    List<DistrictModel> districtList = cityList.get(j).getDistricts();
                    String[] districtNameArray = new String[districtList.size()];
                    DistrictModel[] districtArray = new DistrictModel[districtList.size()];
                    for (int k=0; k<districtList.size(); k++) {
						// 遍历市下面所有区/县的数据
                        DistrictModel districtModel = new DistrictModel(districtList.get(k).getName(),
                                districtList.get(k).getZipcode());
                        // 区/县对于的邮编，保存到zipcodeMap
                        zipcodeMap.put(districtList.get(k).getName(), districtList.get(k).getZipcode());
                        districtArray[k] = districtModel;
                        districtNameArray[k] = districtModel.getName();
                    }
                    // 市-区/县的数据，保存到districtMap
                    districtMap.put(cityList.get(j).getName(), districtNameArray);
                }
                // 省-市的数据，保存到cityMap
                cityMap.put(provinceList.get(i).getName(), cityNames);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog. Done first passes the current province and city to the
        // listener, if one is set, and then closes.
        switch (v.getId()){
            case R.id.tv_mCancelChoose:
                dialog.dismiss();
                break;
            case R.id.tv_mDoneChoose:
                if (listener!=null) {
                    listener.onCitySelected(selectedProvince, selectedCity);
                }
                dialog.dismiss();
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setOnCitySelectedListener(OnCitySelectedListener listener) {
        this.listener=listener;
    }

}
