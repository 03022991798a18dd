package com.solbetor.finder.ui;

import android.content.Context;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.map.ListItem;
import com.solbetor.finder.map.ResultRow;
import com.solbetor.finder.util.LayoutModeUtils;

import java.util.ArrayList;

public abstract class ResultsGrouper
{

    /**
     * Number of placeholders added to the first row by the last style 0 grouping, or 0 if none.
     */
    public static int pendingSpacing = 0;

    public static ArrayList<ResultRow> groupIntoRows(ArrayList<ListItem> stationList, int numColumns, Context context)
    {
        GBApplication app = GBApplication.getInstance();
        ArrayList<ResultRow> rows = new ArrayList<>();
        int stationCount = stationList.size();
        int remainder = getRemainder(stationList.size(), context);
        pendingSpacing = 0;

        // Advances one row per pass. The style 0 branch moves i back so the next row starts right
        // after the short row.
        for(int i = 0; i < stationCount;i = i+numColumns)
        {
            ResultRow row = new ResultRow();
            for(int j = 0; j < numColumns;j++)
            {
                // Stops the row at the end of the list; without padding, the last row may be
                // short.
                if(i + j > stationCount -1)
                {
                    break;
                }
                // Grid style 0 pads the short first row, styles 1 and 2 pad the last row
                if((remainder != 0))
                {
                    // Style 0 example: 5 items, 3 columns, remainder 2. Index 1 matches, giving
                    // the row [0, 1, placeholder]. i becomes -1 and then 2, so the next row is [2,
                    // 3, 4].
                    if(app.getConfig().getGridStyle() == 0
                            && isLeadingSlot(i + j, remainder, numColumns))
                    {
                        row.add(stationList.get(i+j));
                        pendingSpacing = numColumns - remainder;
                        fillPadding(numColumns, remainder, row, stationList.get(i + j), 8);
                        i = i - (numColumns - remainder);
                        break;
                    }
                    else if(app.getConfig().getGridStyle() == 1
                            && isLastIndex(i+j,stationCount))
                    {
                        row.add(stationList.get(i+j));
                        fillPadding(numColumns, (i+j+1)%numColumns, row, stationList.get(i + j), 8);
                        break;
                    }
                    else if(app.getConfig().getGridStyle() == 2
                            && isLastIndex(i+j,stationCount))
                    {
                        row.add(stationList.get(i + j));
                        fillPadding(numColumns, (i+j+1)%numColumns, row, stationList.get(i + j), 4);
                        break;
                    }
                }

                // Regular slot, reached when no padding branch applies.
                row.add(stationList.get(i+j));
            }
            rows.add(row);
        }

        return rows;
    }

    public static int getRemainder(int numStations, Context context)
    {
        int numColumns = LayoutModeUtils.chooseLayoutMode(numStations, context);
        // Uses the column count chosen by LayoutModeUtils, not the numColumns given to
        // groupIntoRows.
        return numStations % numColumns;
    }

    // True at the last slot of a short first row, otherwise only at index 0
    private static boolean isLeadingSlot(int index, int remainder, int numColumns)
    {
        if(remainder > 0 && index < numColumns)
        {
            return index == remainder - 1;
        }
        else
            return index == 0;
    }

    /**
     * True only for the final list position.
     */
    private static boolean isLastIndex(int index, int size)
    {
        return (index == size - 1);
    }

    /**
     * Adds numColumns - originIndex placeholders after the items already in the row.
     */
    private static void fillPadding(int numColumns, int originIndex, ResultRow row, ListItem stationData, int station_style)
    {
        for(int i= originIndex; i < numColumns;i++)
        {
            row.add(createPlaceholder(stationData, station_style));
        }
    }

    /**
     * Copies title, subtitle and image from the neighbouring item and marks the copy as a
     * placeholder. The copied span is overwritten, so it ends up as station_style.
     */
    private static ListItem createPlaceholder(ListItem stationData, int station_style)
    {
        ListItem placeholder = new ListItem();
        placeholder.setTitle(stationData.getTitle());
        placeholder.setSpan(stationData.getSpan());
        placeholder.setSubtitle(stationData.getSubtitle());
        placeholder.setImage(stationData.getImage());
        placeholder.setSpan(station_style);
        placeholder.setPlaceholder(true);

        return placeholder;
    }

}
