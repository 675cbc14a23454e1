package com.melvovio.app.modules.map.util;

import android.app.Activity;
import android.database.Cursor;

import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Shortest indoor routes over the routing graph of all maps of an event: the points of
 * indoor_routing_points joined both ways by the paths of indoor_routing_paths, a path's length
 * being its length column (or the straight distance when that is empty). A path may join points
 * of two maps, so a route can go through several maps.
 */
public class Dijkstra {

	public interface SetupListener {
		void hasSetup();
	}

	/** A routing point; points are the same when their ids are. */
	public static class Vertex {
		public final String id, mapid;
		public final float x, y;

		public Vertex(String id, String mapid, String x, String y) {
			this.id = id;
			this.mapid = mapid;
			this.x = Float.parseFloat(x);
			this.y = Float.parseFloat(y);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Vertex && ((Vertex) o).id.equals(id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	private final String eventid;
	private final Map<String, Vertex> vertices = new HashMap<String, Vertex>();
	private final Map<String, Map<String, Double>> edges = new HashMap<String, Map<String, Double>>();
	private final Map<String, String> previous = new HashMap<String, String>();
	private Vertex source;
	private volatile boolean ready;

	public Dijkstra(String mapid, String eventid) {
		this.eventid = eventid;
	}

	/** Loads the graph on a worker thread; hasSetup follows on the UI thread. */
	public void setup(final Activity activity, final SetupListener listener) {
		new Thread() {
			@Override
			public void run() {
				load();
				ready = true;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.hasSetup();
					}
				});
			}
		}.start();
	}

	public boolean isReady() {
		return ready;
	}

	private void load() {
		String[] args = {eventid};
		Cursor c = DB.getDatabase().rawQuery("SELECT id, mapid, x, y FROM indoor_routing_points WHERE mapid IN (SELECT id FROM map WHERE eventid = ?)", args);
		while (c.moveToNext())
			vertices.put(c.getString(0), new Vertex(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
		c.close();
		c = DB.getDatabase().rawQuery("SELECT map_routingpointid_start, map_routingpointid_end, length FROM indoor_routing_paths WHERE mapid IN (SELECT id FROM map WHERE eventid = ?)", args);
		while (c.moveToNext()) {
			Vertex a = vertices.get(c.getString(0)), b = vertices.get(c.getString(1));
			if (a == null || b == null)
				continue;
			String length = c.getString(2);
			double d = length == null || length.isEmpty() ? Math.hypot(a.x - b.x, a.y - b.y) : Double.parseDouble(length);
			edge(a.id, b.id, d);
			edge(b.id, a.id, d);
		}
		c.close();
	}

	private void edge(String from, String to, double length) {
		if (!edges.containsKey(from))
			edges.put(from, new HashMap<String, Double>());
		Double old = edges.get(from).get(to);
		if (old == null || length < old)
			edges.get(from).put(to, length);
	}

	/** Finds the shortest routes from source to every point. */
	public void execute(Vertex source) {
		this.source = source;
		previous.clear();
		final Map<String, Double> distance = new HashMap<String, Double>();
		PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(11, (a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		distance.put(source.id, 0.0);
		queue.add(new Object[] {source.id, 0.0});
		while (!queue.isEmpty()) {
			Object[] head = queue.poll();
			String id = (String) head[0];
			if ((Double) head[1] > distance.get(id) || !edges.containsKey(id))
				continue;
			for (Map.Entry<String, Double> e : edges.get(id).entrySet()) {
				double d = distance.get(id) + e.getValue();
				if (!distance.containsKey(e.getKey()) || d < distance.get(e.getKey())) {
					distance.put(e.getKey(), d);
					previous.put(e.getKey(), id);
					queue.add(new Object[] {e.getKey(), d});
				}
			}
		}
	}

	/** The route from the last source to target, source first, or null when target can't be reached. */
	public List<Vertex> getPath(Vertex target) {
		if (source == null || !target.equals(source) && !previous.containsKey(target.id))
			return null;
		ArrayList<Vertex> path = new ArrayList<Vertex>();
		for (String id = target.id; id != null; id = previous.get(id))
			path.add(0, vertices.containsKey(id) ? vertices.get(id) : target);
		return path;
	}
}
