package com.BelvoMex.ScanAPICore;

import java.util.ArrayList;
import java.util.List;

/** An ordered list walked with a Position from its head. */
class SktList
{
    private final List<Object> _items = new ArrayList<Object>();

    public void AddTail(Object item)
    {
        _items.add(item);
    }

    public int GetCount()
    {
        return _items.size();
    }

    public Position GetHeadPosition()
    {
        return new Position();
    }

    class Position
    {
        private int _index;

        public boolean IsValid()
        {
            return _index < _items.size();
        }

        /** The item at this position; the position moves on to the next one. */
        public Object GetNext()
        {
            return _items.get(_index++);
        }
    }
}
