/*
 * Lists the children of the chapter in IconceptModel.selectedNcertChapter by name, and opens a
 * tapped entry's first content section in ContentPlayerActivity. onCreate builds the names in the
 * same order as ncertSE, so a list position indexes straight into ncertSE. Any exception while
 * building the screen is caught and its stack trace is shown in an alert.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallatia.bo.ContentSection;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ListViewGenAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ShowSolvedProblems extends MenuActivity {
	
	ListViewGenAdapter adapter;
	ListView list;
	/**
	 * Starts empty, so with no selected chapter the list shows no rows.
	 */
	List<SyllabusNode> ncertSE = new ArrayList<SyllabusNode>();

	@Override
	public void showAlert(String message) {
           
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Alert");
	        builder.setMessage(message);
	        builder.setCancelable(true);
	        builder.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.solvedprobs);
			
			if (IconceptModel.selectedNcertChapter != null) {
				ncertSE = IconceptModel.selectedNcertChapter.children;
			}
			
			
			
			List<String> tempArr = new ArrayList<String>();
			for(SyllabusNode node: ncertSE) {
				tempArr.add(node.name);
			}
			
			list=(ListView)findViewById(R.id.list);
	 
	        adapter = new ListViewGenAdapter(ShowSolvedProblems.this, tempArr);
	        list.setAdapter(adapter);
	        
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                onListItemClick(view, position, id);
	            }
	        });
		} catch (Exception e) {
			// The stack trace is written into a string so the whole trace can be shown as the
			// alert message.
			StringWriter stringWritter = new StringWriter();
            PrintWriter printWritter = new PrintWriter(stringWritter, true);
            e.printStackTrace(printWritter);
            printWritter.flush();
            stringWritter.flush();
            showAlert(stringWritter.toString());
		}
	}

	protected void onListItemClick(View v, int position, long id) {
		SyllabusNode snode = ncertSE.get(position);
		List<ContentSection> contentSections = snode.contentSections;
		// Entries without content sections do nothing when tapped. Otherwise the first section is
		// stored in the shared model and isNcert is set before the player starts. The intent
		// carries no extras, so the selection is passed only through these shared fields.
		if (contentSections != null && contentSections.size() > 0) {
			ContentSection cs = contentSections.get(0);
			IconceptModel.selectedContentSection = contentSections.get(0);
			CustomLogger.i(getClass().toString(), "Selected ContentSection ID:" + cs.id);
			try {
				IconceptModel.isNcert = true;
				Intent intent = new Intent(v.getContext(),ContentPlayerActivity.class);
				startActivity(intent);		
			} catch (Exception e) {
				e.printStackTrace();
				CustomLogger.e(getClass().toString(),null, e);				
			}
		}
	}
}
