/*
 * Holds one grid's settings (its grid type, an item limit, two picture ids and a start and end
 * index), each written and read through its own setter and getter, which store and return values
 * exactly as given.
 */
package org.valvator.thrill;

public class GridSet
{
    /**
     * Null until setGridType is called.
     */
    private GridElement.GRIDTYPE gType;
    /**
     * Stays 0 until setMaxItems is called.
     */
    private int maxItems;
    private String myPicId;
    private String otherPicId;
    /**
     * Both indices start at 0, and the setters relate neither index to the other nor to maxItems.
     */
    private int startIndex = 0;
    private int endIndex = 0;


    public void setMaxItems(int maxVal)
    {
        maxItems = maxVal;
    }

    public int getMaxItems()
    {
        return maxItems;
    }

    public GridElement.GRIDTYPE getGridType()
    {
        return gType;
    }

    public void setGridType(GridElement.GRIDTYPE type)
    {
        gType = type;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    public void setStartIndex(int start)
    {
        startIndex = start;
    }

    public void setEndIndex(int end)
    {
        endIndex = end;
    }

    public void setMyPicId(String myPicId)
    {
        this.myPicId = myPicId;
    }

    public String getMyPicId()
    {
        return this.myPicId;
    }

    public void setOtherPicId(String otherPicId)
    {
        this.otherPicId = otherPicId;
    }

    public String getOtherPicId()
    {
        return this.otherPicId;
    }

}
