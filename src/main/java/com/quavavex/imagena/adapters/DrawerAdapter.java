package com.quavavex.imagena.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavex.imagena.R;

import java.util.ArrayList;

/**
 * Filas del menú lateral: un ícono y una etiqueta por opción.
 * Guarda las mismas listas que recibe (no copias), porque DrawerActivity cambia las etiquetas en
 * su lista y luego llama a notifyDataSetChanged.
 */
public class DrawerAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	private ArrayList<String> itemList;
	private ArrayList<Integer> iconList;

	/**
	 * @param resource no se usa para las filas (DrawerActivity pasa -1): getView infla row_drawer.
	 */
	public DrawerAdapter(Context context, int resource, ArrayList<String> items, ArrayList<Integer> icons) {
		super(context, resource, items);
		inflater = LayoutInflater.from(context);
		itemList = items;
		iconList = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_drawer, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_drawer_icon);
			holder.tvText = (TextView) convertView.findViewById(R.id.tv_drawer_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvText.setText(itemList.get(position));
		holder.ivIcon.setImageResource(iconList.get(position));

		return convertView;
	}

	/**
	 * Devuelve el texto que muestra la fila tocada.
	 */
	public String getTextFromDrawerTextView(int position, View row, AdapterView<?> parent) {
		return ((TextView) row.findViewById(R.id.tv_drawer_text)).getText().toString();
	}

	private class ViewHolder {
		ImageView ivIcon;
		TextView tvText;
	}
}
