/*
 * Builds the beauty template list from resource arrays and applies the chosen template to the
 * camera and saves it to config. getAllTemplateData builds the list once per handler and also
 * fills an index-keyed map that lookups use. getInstance_ makes a new handler on each call, so
 * every caller has its own cache.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.ITemplateData;
import me.torrenor.mobilecg.model.TemplateData;

public class TemplateHandler implements ITemplateData {

	ICamera cameraHandler;
	IConfig config;
	private List<TemplateData> datas = null;
	private SparseArray<TemplateData> datasMap = new SparseArray<TemplateData>();

	private Context context_;

	private TemplateHandler(Context context) {
		super();
		this.context_ = context;
		init_();
	}

	public static TemplateHandler getInstance_(Context context) {
		return new TemplateHandler(context);
	}

	private void init_() {
		config = ConfigHandler.getInstance_(context_);
		cameraHandler = CameraHandler.getInstance_(context_);
	}

	@Override
	public List<TemplateData> getAllTemplateData() {
		if (datas != null) {
			return datas;
		}
		datas = new ArrayList<TemplateData>();
		String names[] = context_.getResources().getStringArray(R.array.solrofen_beauty_template_names);
		String alias[] = context_.getResources().getStringArray(R.array.solrofen_beauty_template_alias);
		// The name, alias, index and color arrays are matched by position; the loop runs over
		// names, so the others must be at least as long.
		int indexs[] = context_.getResources().getIntArray(R.array.solrofen_beauty_template_indexs);
		int index = config.getFaceBeautyTemplateIndex();
		Map<String, Integer> maps = cameraHandler.getBeautyTemplateMap();
		int[] templateColors = context_.getResources().getIntArray(R.array.solrofen_template_colors);
		for (int i = 0; i < names.length; i++) {
			Integer strength = maps.get(alias[i]);
			// Aliases missing from the camera map default to strength 86.
			strength = null == strength ? 86 : strength;
			TemplateData data = new TemplateData(indexs[i], names[i], alias[i],
					"solrofen_font_img_beauty_filter_" + alias[i],
					indexs[i] == index,
					false, strength, templateColors[i]);
			datas.add(data);
			datasMap.put(indexs[i], data);
		}
		return datas;
	}

	@Override
	public void setTemplateStength(int index, int strength) {
		TemplateData data = getTemplateDataByIndex(index);
		// The index and the updated strength map are saved first, then the light level and the
		// template are applied to the camera.
		config.setFaceBeautyTemplateIndex(index);
		config.setFaceBeautyTemplateValue(setTemplateValue(data.getAlias(), strength));
		cameraHandler.setFaceBeautyColorAndLight(-1, config.getFaceBeautyLightLevel());
		cameraHandler.setFaceBeautyTemplate(index, strength);
	}

	@Override
	public void updateTemplate() {
		TemplateData data = getTemplateDataByIndex(config.getFaceBeautyTemplateIndex());
		if (data != null) {
			cameraHandler.setFaceBeautyColorAndLight(-1, config.getFaceBeautyLightLevel());
			cameraHandler.setFaceBeautyTemplate(data.getIndex(), data.getStrength());
		}
	}

	private TemplateData getTemplateDataByIndex(int index) {
		// An empty map means the list was never built, so it is built first.
		if (datasMap.size() == 0) {
			getAllTemplateData();
		}
		return datasMap.get(index);
	}

	private String setTemplateValue(String alias, int strength) {
		Map<String, Integer> map = cameraHandler.getBeautyTemplateMap();
		// The strength is written into the map returned by getBeautyTemplateMap, and that map's
		// text form becomes the stored config value.
		map.put(alias, strength);
		return map.toString();
	}
}
