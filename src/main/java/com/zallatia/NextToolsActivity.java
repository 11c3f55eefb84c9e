/*
 * Shows a grid of ten learning tools and opens the chosen one's SWF file in SWFHostActivity. A
 * static list maps each grid position to an id and a file name, while onCreate builds a separate
 * list of icons and labels for the adapter. A click looks up the static list by position and hands
 * the file path over through the static SWFHostActivity.swfURI field before starting the activity.
 */
package com.zallatia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.zallatia.bo.NextTool;
import com.zallatia.util.NextToolInfoAdapter;

import java.util.ArrayList;
import java.util.List;

public class NextToolsActivity extends Activity {

	public ListView listView;
	/**
	 * Filled once when the class loads and shared by all instances; its order must match the icon
	 * list in onCreate, because a click uses the grid position as an index here.
	 */
	public static List<NextTool> nextTools = new ArrayList<NextTool>();
	static{
        // Each entry holds an id, a name and the file name that is later appended to the SWF
        // folder path.
        NextTool abacus = new NextTool(1, "Abacus", "abacus_with_chineseabacus.swf");
        nextTools.add(abacus);
        NextTool acid_base_indicator = new NextTool(2, "Acid Base Indicator", "acid_base_indicators.swf");
        nextTools.add(acid_base_indicator);
        NextTool area_explorer = new NextTool(3, "Area Explorer", "area_explorer.swf");
        nextTools.add(area_explorer);
        NextTool bar_graph_sorter = new NextTool(4, "Bar Graph Sorter", "bargarph_sorter.swf");
        nextTools.add(bar_graph_sorter);
        NextTool clock = new NextTool(5, "Clock", "clock.swf");
        nextTools.add(clock);
        NextTool common_logarithm = new NextTool(6, "Common Logarithm", "common_logarithms.swf");
        nextTools.add(common_logarithm);
        NextTool equation_balancing = new NextTool(7, "Equation Balancing", "equation_balancing_tool.swf");
        nextTools.add(equation_balancing);
        NextTool math_tool = new NextTool(8, "Math Tool", "math_tools.swf");
        nextTools.add(math_tool);
        NextTool periodic_table = new NextTool(9, "Periodic Table", "periodic_table.swf");
        nextTools.add(periodic_table);
        NextTool multiplication_table = new NextTool(10, "Multiplication Table", "multiplication_table.swf");
        nextTools.add(multiplication_table);
    }
	public String selectednexttoolname;
	public int selectednexttoolid;
	public GridView toolGrid;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nexttools_gridview);
        toolGrid = (GridView) findViewById(R.id.nexttool_grid);
        Resources res = getResources();
        List<NextTool> nextToolInfo = new ArrayList<NextTool>();
        // The label shown in the grid comes from this list, not from nextTools, so the two names
        // for a tool can differ, as in "Maths Tool" and "Math Tool".
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.abacus), "Abacus"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.acidbase_indicator), "Acid Base Indicator"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.area_explorer), "Area Explorer"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.sorting), "Bar Graph Sorter"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.clock), "Clock"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.common_algorithm), "Common Logarithms"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.eqn_balancing), "Equation Balancing"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.maths_tool), "Maths Tool"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.periodic_table), "Periodic Table"));
        nextToolInfo.add(new NextTool(BitmapFactory.decodeResource(res, R.drawable.maths_table), "Multiplication Table"));
        
        // All ten bitmaps are decoded on every onCreate before the adapter gets them.
        toolGrid.setAdapter(new NextToolInfoAdapter(NextToolsActivity.this, nextToolInfo));

        toolGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent(getApplicationContext(), SWFHostActivity.class);
				// Position selects the tool by index; for example, tapping the fifth cell
				// (position 4) picks Clock, id 5, file clock.swf.
				NextTool nextTool = nextTools.get(position);
				selectednexttoolid = nextTool.getId(); 
				selectednexttoolname = nextTool.getFileName();
				System.out.println("selectednexttoolname : "+selectednexttoolname);
				// The path reaches SWFHostActivity through this static field, not through the
				// intent, so it must be set before startActivity; for Clock it becomes
				// "/data/swfs/clock.swf".
				SWFHostActivity.swfURI = "/data/swfs/"+selectednexttoolname;
				System.out.println("SWFHostActivity.swfURI : "+SWFHostActivity.swfURI);  
				// Inside the listener, this is the anonymous listener, so the tag is that inner
				// class's name.
				CustomLogger.i(this.getClass().toString(), "SWFHostActivity.swfURI : "+SWFHostActivity.swfURI);
				startActivity(i);										
				
			}
        });
	}

}
