/*
 * List adapter that shows surveys on tablet screens and opens one when its row is tapped. getView
 * inflates a row or reuses one through EncuestaHolder. It fills in the title, the description and
 * a validity text built from the start and end times, then sets fonts and a state-based
 * background. Each bind attaches a click listener that builds an EncuestasTabletFragment with the
 * survey id, category id, udid and device id. It records the fragment id in
 * ConstsTablet.ID_LAST_FRAGMENT and passes the fragment to MainActivityTablet.switchContent. The
 * Activity given to the constructor must therefore be a MainActivityTablet, or the cast fails on
 * the first tap.
 */
package net.bridario.core.v2.tablet.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Encuesta;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.fragments.EncuestasTabletFragment;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class EncuestasTabletAdapter extends ArrayAdapter<Encuesta> {

	/**
	 * Para onScroll
	 */
	public boolean isScrolling = false;
	boolean editModeActivated;
	// Handler
	private Handler mHandler = new Handler();

	/**
	 * This is kept as an Activity rather than a plain Context because the click handler casts it
	 * to MainActivityTablet.
	 */
	private final Activity mContext;
	private final List<Encuesta> mEncuestas;
    /**
     * The category id is copied into every fragment opened from this list.
     */
    private int catId;
    private String udid;
    private String userDevice;

	public EncuestasTabletAdapter(Activity context, List<Encuesta> encuestas, int id_category, String udid, String userDevice) {
		// The base adapter is given the row layout and the title id, although getView below builds
		// and fills rows itself.
		super(context, R.layout.list_item_tablet_encuesta, android.support.v4.R.id.title, encuestas);

		mContext = context;
		mEncuestas = encuestas;
        catId = id_category;
        this.udid=udid;
        this.userDevice=userDevice;
	}

	/**
	 * The background is white by default and uses the configured main color while focused or
	 * pressed. StateListDrawable picks the first state that matches, so the empty state set must
	 * be added last; added earlier, it would match every state.
	 */
	private void setRowSelector(View v, TextView tv) {


        int color_layout = mContext.getResources().getColor(R.color.white);
        int color_layout2 = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
        int color_button2 = Color.parseColor(AppConfigUtils.getConfiguration(mContext).hoverColorHEX);
        int color_barra_menu2 = Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX);


        StateListDrawable states = new StateListDrawable();

        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(color_layout2));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color_layout2));
        states.addState(new int[]{}, new ColorDrawable(color_layout));
        v.setBackgroundDrawable(states);



    }
	
	/**
	 * This returns the ArrayAdapter filter unchanged, so filtering uses each Encuesta's toString.
	 */
	@Override
	public Filter getFilter() 
	{
		Filter filter = super.getFilter();
		
		return filter;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        Encuesta item = getItem(position);
		 
		 // ViewHolder Pattern
        EncuestaHolder holder;

        // Checking the tag type as well as null means a convertView holding some other kind of tag
        // is inflated anew instead of being cast.
        if (convertView == null || !(convertView.getTag() instanceof EncuestaHolder)) {



            	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.list_item_tablet_encuesta, parent, false);

        		holder = new EncuestaHolder();
        		
        		ViewGroup rowNode = (ViewGroup) convertView.findViewById(R.id.rootNode);
        		
        		holder.layoutContainer = (RelativeLayout) convertView.findViewById(R.id.layoutContainer);
                holder.title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
    			holder.description = (TextView) convertView.findViewById(R.id.description);
    			holder.expirationdate = (TextView) convertView.findViewById(R.id.expirationdate);
    			holder.imageAux = (ImageView) convertView.findViewById(R.id.imgAux);

                // The auxiliary icon is tinted with the configured main color once, when the row
                // is inflated.
                holder.imageAux.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

    			
    			convertView.setTag(holder);
    			
    			
    			// The font is chosen by tipoInterfaz: values 1, 2, 4, 7 and 9 get Roboto Regular,
    			// 3 gets Roboto Light, and any other value keeps the layout's fonts.
    			int tipo_interf = AppConfigUtils.getConfiguration(mContext).tipoInterfaz;
    			
    			if(tipo_interf==7 || tipo_interf==9) {
    				FontUtils.applyTypeface(mContext, rowNode, FontFace.ROBOTO_REGULAR, true, false);
    			}else 
    			
    			switch (tipo_interf)
    			{
    			case 1:
    			case 2:
    			case 4:
    						FontUtils.applyTypeface(mContext, rowNode, FontFace.ROBOTO_REGULAR, true, false);
    						break;
    			case 3:
    						FontUtils.applyTypeface(mContext, rowNode, FontFace.ROBOTO_LIGHT, true, false);
    				 		break;
    			default:
    						break; //No hay nada a aplicar
    			}
            	
            	
            
        } else {
        	holder = (EncuestaHolder) convertView.getTag();
        }
        
        
        // Set data
        holder.title.setText(item.getmTitle());
        // These typefaces are set on every bind, so title, description and dates override the font
        // applied to the whole row at inflation.
        holder.title.setTypeface(AppConfigUtils.getRobotoBoldFont(mContext));

        holder.description.setText(item.getmDescription());
        holder.description.setTypeface(AppConfigUtils.getRobotoLightFont(mContext));

        // The parts are joined with no separators added, so any spacing must come from the valido
        // and hasta strings.
        holder.expirationdate.setText(mContext.getResources().getString(R.string.valido) +
                                      Utils.formatTimeString4(item.getmStart()) +
                                      mContext.getResources().getString(R.string.hasta) +
                                      Utils.formatTimeString4(item.getmEnd()));
        holder.expirationdate.setTypeface(AppConfigUtils.getRobotoBoldFont(mContext));

        // The selector is rebuilt on every bind, so colors changed in the configuration show up
        // when rows are recycled.
        this.setRowSelector(holder.layoutContainer, holder.title);

        // A new listener is created on each bind, so a recycled row always opens the survey it
        // shows now, not the one it held before.
        holder.layoutContainer.setOnClickListener(new View.OnClickListener() {
            private void setAndGoToEncuestasFragment(Encuesta item) {
                EncuestasTabletFragment newFragment = new EncuestasTabletFragment();
                Bundle arguments = new Bundle();

                arguments.putString("idSurvey", item.getmIdSurvey());
                arguments.putInt("com.bridario.puublix2.extra.category_id", catId);
                arguments.putString("udid", udid);
                arguments.putString("id_device", userDevice);
                arguments.putString("id_fragment", "survey_fragment,90010");

                newFragment.setArguments(arguments);
                // The same fragment id is placed in the arguments and in the shared ConstsTablet
                // field before the content is switched.
                ConstsTablet.ID_LAST_FRAGMENT="survey_fragment,90010";

                // Switch content to details view for selected item
                ((MainActivityTablet) mContext).switchContent(newFragment);
            }

            @Override
			public void onClick(View view) {
                setAndGoToEncuestasFragment(item);
            }
        });

        return convertView;
		
	}
	
	/**
	 * The holder is stored as the row's tag so recycled rows skip the findViewById lookups.
	 */
	class EncuestaHolder {
		RelativeLayout layoutContainer;//This view contains all the holder's information
		ImageView imageAux;
		TextView title;
		TextView description;
		TextView expirationdate;
	}
}
