// Stand-in for the Baidu Navi SDK class com.baidu.nplatform.comapi.map.MapGLSurfaceView (the SDK is
// not served by any registry here). A plain view, no tiles and no GL: it draws the last planned
// route (NaviDataEngine's "RoutePlanModel") as a line fitted into the view.
package com.baidu.nplatform.comapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;

public class MapGLSurfaceView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEDEAE2);
		Object model = NaviDataEngine.getInstance().getModel("RoutePlanModel");
		if (!(model instanceof RoutePlanModel)) {
			return;
		}
		RoutePlanNode s = ((RoutePlanModel) model).getStartNode();
		RoutePlanNode e = ((RoutePlanModel) model).getEndNode();
		if (s == null || e == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float pad = 40 * density;
		float minX = Math.min(s.getLongitudeE6(), e.getLongitudeE6());
		float minY = Math.min(s.getLatitudeE6(), e.getLatitudeE6());
		float span = Math.max(1, Math.max(Math.abs(s.getLongitudeE6() - e.getLongitudeE6()),
				Math.abs(s.getLatitudeE6() - e.getLatitudeE6())));
		float scale = Math.min(getWidth() - 2 * pad, getHeight() - 2 * pad) / span;
		float sx = pad + (s.getLongitudeE6() - minX) * scale;
		float sy = getHeight() - pad - (s.getLatitudeE6() - minY) * scale;
		float ex = pad + (e.getLongitudeE6() - minX) * scale;
		float ey = getHeight() - pad - (e.getLatitudeE6() - minY) * scale;
		mPaint.setStrokeWidth(5 * density);
		mPaint.setColor(0xFF3385FF);
		canvas.drawLine(sx, sy, ex, ey, mPaint);
		mPaint.setColor(0xFF2EAA4F);
		canvas.drawCircle(sx, sy, 8 * density, mPaint);
		mPaint.setColor(0xFFE5413A);
		canvas.drawCircle(ex, ey, 8 * density, mPaint);
	}
}
