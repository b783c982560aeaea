/*
 * Shows a grid of symbols read from a string-array resource, one button per symbol, and passes the
 * tapped symbol to the callback registered through setCallback. The constructor reads the array
 * once, and onCreate hands it to the adapter that builds the grid. The cancel button dismisses the
 * dialog.
 */
package com.bridavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.bridavik.R;

public class InsertSymbolDialog extends Dialog {

	public interface InsertSymbolCallback {
		void insert(String symbol);
	}

	private InsertSymbolCallback callback;

	private String[] unicodeSymbols;

	public InsertSymbolDialog(Context context) {
		super(context);
		// The array is read at construction, so the adapter already has it when onCreate builds
		// the grid.
		unicodeSymbols = context.getResources().getStringArray(R.array.symbols);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insertsymbol_dialog);
		
		GridView gridView1 = (GridView) findViewById(R.id.gridView1);
		gridView1.setAdapter(new SymbolAdapter(unicodeSymbols));
		
		setTitle("Insert Symbol");
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Can be set before or after the dialog is shown; taps do nothing while no callback is set,
	 * and a tap does not close the dialog.
	 */
	public void setCallback(InsertSymbolCallback callback) {
		this.callback = callback;
	}
	
	private class SymbolAdapter extends BaseAdapter {

		private String[] symbols;

		public SymbolAdapter(String[] symbols) {
			this.symbols = symbols;
		}

		@Override
		public int getCount() {
			return symbols.length;
		}

		@Override
		public Object getItem(int position) {
			return symbols[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getSymbolAt(int position) {
			return symbols[position];
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled item views are reused, and a new one is inflated only when the grid offers
			// none.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.symbol_item, null);
			}
			Button button = (Button) convertView.findViewById(R.id.button);
			button.setText(getSymbolAt(position));
			// The listener is replaced on every bind, so a recycled button inserts the symbol at
			// its current position rather than the one it was first built for.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.insert(getSymbolAt(position));
					}
				}
			});
			return convertView;
		}
	}
}
