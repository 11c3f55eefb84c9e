/*
 * Lists the lessons of IconceptModel.selectedChapter that are visible in the client. A tap stores
 * the chosen lesson in IconceptModel.selectedLesson and opens ContentSectionActivity. The chosen
 * layout and bottom background depend on the device brand and the selected syllabus.
 */
package com.zallatia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.ListViewGenAdapter;

import java.util.ArrayList;
import java.util.List;

public class LessonActivity extends MenuActivity {
	List<SyllabusNode> lessons = null;
	ListViewGenAdapter adapter;
	public ListView list;
	TextView chapNum;

	//lessons list in that chapter which are visibleInClient
	private ArrayList<SyllabusNode> visibleNodes;

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(IconceptModel.context!=null)
			IconceptModel.context=null;
		// Stores this activity as the model's shared context.
		IconceptModel.context=this;
		// The comparison is case-sensitive, so only the exact brand string "samsung" selects the
		// alternate layout.
		if(IconceptUtil.getBrand().equals("samsung"))
			setContentView(R.layout.lesson_samsung);
		else
			setContentView(R.layout.lesson);

		RelativeLayout bottomImgLayout = (RelativeLayout)findViewById(R.id.bottomlayoutbg);
		// The drawable is looked up from the selected syllabus with the "_bottom" suffix.
		int imgResourse = IconceptUtil.getImageDrawable(IconceptModel.selectedSyllabus, "_bottom");
		bottomImgLayout.setBackgroundResource(imgResourse);
		lessons = IconceptModel.selectedChapter.children;
		// Filtering keeps the chapter's order, and the adapter is built from these names in the
		// same order. That keeps list position i matched to visibleNodes.get(i). For example, with
		// lessons A (visible), B (hidden) and C (visible), the rows are A and C, and tapping row 1
		// selects C.
		visibleNodes = new ArrayList<SyllabusNode>();
		for(SyllabusNode lsnNode:lessons){
			if(lsnNode.isVisibleInClient){
				visibleNodes.add(lsnNode);
			}
		}
		List<String> tempArr = new ArrayList<String>();
			for(SyllabusNode sn : visibleNodes){
				tempArr.add(sn.name);
			}

		list = (ListView)findViewById(R.id.list);
				adapter = new ListViewGenAdapter(this, tempArr);
				list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				CustomLogger.i("LessonActivity", "SelectedPosition:"+position);
				CustomLogger.i("LessonActivity","LessonsListSize:"+visibleNodes.size());
				SyllabusNode sn = visibleNodes.get(position);
					long syllbusNodeid = sn.id;
					// The lesson is fetched from the model by id, not taken directly from the
					// visible-node list.
					SyllabusNode lesson = IconceptModel.getLessonOfId(syllbusNodeid);
					IconceptModel.selectedLesson = lesson;
				try
				{
					Intent intent = new  Intent(v.getContext(),ContentSectionActivity.class);
					startActivity(intent);
				}
				catch (Exception e)
				{
					CustomLogger.e(getClass().toString(), "list onclick ",  e);
				}
			}
		});

}


	@Override
	protected void onStart(){
		super.onStart();
		// Logs memory usage each time the screen starts or stops.
		IconceptUtil.showMemoryStats(this,LessonActivity.class,"onStart()");
	}

	@Override
	protected void onStop(){
		super.onStop();
		IconceptUtil.showMemoryStats(this,LessonActivity.class,"onStop()");
	}
}
