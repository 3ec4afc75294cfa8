/*
 * Runs one launch check under each app's Application class using Robolectric's @Config, so the
 * test methods differ only in the app they start. startsToItsPortal launches through Host and
 * asserts that the returned activity is a PortalActivity. When AppManager.FURET3_APP is set, it
 * then looks only for a Furet3JoinView. Otherwise it waits for the game list inside GamesView to
 * reach its expected groups and child counts. One test also reuses the returned portal to check
 * the typeface of a text view.
 */
package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.oblavan.base.components.portal.GamesView;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;
import com.oblavan.townplayers.Furet3JoinView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/** Each of the 47 apps, started from its launcher intent, passes its splash to its portal. */
public class AppStartTest extends AppTest {

	/**
	 * Returns the portal so a caller can check further. A failed assertion ends only the calling
	 * test, so one broken app fails just its own method.
	 */
	private Activity startsToItsPortal() {
		Activity portal = Host.launch();
		assertTrue(portal instanceof PortalActivity);
		View screen = portal.getWindow().getDecorView();
		// The flag is read after launch, under the Application this test configured. When it is
		// set, the game list checks are skipped.
		if (AppManager.FURET3_APP) {
			assertNotNull(Host.find(screen, Furet3JoinView.class));
			return portal;
		}
		// The list is searched for inside GamesView rather than the whole window, so an
		// ExpandableListView elsewhere on screen cannot be picked up.
		GamesView games = Host.find(screen, GamesView.class);
		assertNotNull(games);
		// "My games" holds the bundled games; "Search" is filled from the server's catalogue.
		// Each result makes a new adapter, so it is read again each time.
		ExpandableListView list = Host.find(games, ExpandableListView.class);
		// Holds only when there are exactly 2 groups and the second group, at index 1, has exactly
		// 4 children. listed is false when Host.waitFor returns before this condition holds.
		boolean listed = Host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2
				&& list.getExpandableListAdapter().getChildrenCount(1) == 4, 30000);
		// On failure, the message carries the current group count and the text of the latest toast
		// the app showed, which helps tell an empty catalogue from a slow one.
		assertTrue(list.getExpandableListAdapter().getGroupCount() + " groups, toast " + ShadowToast.getTextOfLatestToast(), listed);
		// Checked once after the wait, since the wait condition covers only the search group.
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		return portal;
	}

	@Test
	@Config(application = com.oblavan.atlantic.AtlanticApplication.class)
	public void atlantic() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.avantscene.AvantSceneApplication.class)
	public void avantscene() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.aventureslegendaires.AventuresLegendairesApplication.class)
	public void aventureslegendaires() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.baladazur.BaladazurApplication.class)
	public void baladazur() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.boxchateau.BoxchateauApplication.class)
	public void boxchateau() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.canalmidi.CanalmidiApplication.class)
	public void canalmidi() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.casa.CasaApplication.class)
	public void casa() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.cg62.Cg62Application.class)
	public void cg62() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.cg87.Cg87Application.class)
	public void cg87() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.chapeauaplumes.ChapeauAPlumesApplication.class)
	public void chapeauaplumes() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.charance.CharanceApplication.class)
	public void charance() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.dinant.DinantApplication.class)
	public void dinant() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.eiffage.EiffageApplication.class)
	public void eiffage() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.elf.ElfApplication.class)
	public void elf() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.europaris.EuroparisApplication.class)
	public void europaris() {
		startsToItsPortal();
	}

	/**
	 * Method names follow the app's package, not always its class: this one starts
	 * Furet2Application from the factory package.
	 */
	@Test
	@Config(application = com.oblavan.factory.Furet2Application.class)
	public void factory() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.falaen.FalaenApplication.class)
	public void falaen() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.fantomedinant.FantomeDinantApplication.class)
	public void fantomedinant() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.flore.FloreApplication.class)
	public void flore() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.furetvent.FuretventApplication.class)
	public void furetvent() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.genethon.GenethonApplication.class)
	public void genethon() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.grandemotte.GrandemotteApplication.class)
	public void grandemotte() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.grasse.GrasseApplication.class)
	public void grasse() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.hastiere.HastiereApplication.class)
	public void hastiere() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.jeudepiste.JeuDePisteApplication.class)
	public void jeudepiste() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.marqueyssac.MarqueyssacApplication.class)
	public void marqueyssac() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.meaux.MeauxApplication.class)
	public void meaux() {
		// Keeps the returned portal in order to check more than the shared steps.
		Activity portal = startsToItsPortal();
		// Its text draws in the font it bundles.
		TextView text = (TextView) Host.row(portal.getWindow().getDecorView(), "Pocket riddle").findViewById(Settings.getResourceId("jdp_bottomtext"));
		// The expected face is built from the font in the app's own assets, so text drawn in the
		// system face fails the assertion.
		assertEquals(Typeface.createFromAsset(portal.getAssets(), "fonts/Nimbus-Roman-No9-L-OT.ttf"), text.getTypeface());
	}

	@Test
	@Config(application = com.oblavan.merville.MervilleApplication.class)
	public void merville() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.micropolis.MicropolisApplication.class)
	public void micropolis() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.micropolisen.MicropolisenApplication.class)
	public void micropolisen() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.onfarboguide.OnfarboguideApplication.class)
	public void onfarboguide() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.petv.PetVApplication.class)
	public void petv() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.pilat.PilatApplication.class)
	public void pilat() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.plaisir.PlaisirApplication.class)
	public void plaisir() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.pnravesnois.AvesnoisApplication.class)
	public void pnravesnois() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.septpierres.Serment7PierresApplication.class)
	public void septpierres() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.septpierresNL.Serment7PierresNLApplication.class)
	public void septpierresNL() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.sete.SeteApplication.class)
	public void sete() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.socge.SocgeApplication.class)
	public void socge() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.tourainesud.TouraineSudApplication.class)
	public void tourainesud() {
		startsToItsPortal();
	}

	/**
	 * This Application shares its package with Furet3JoinView, the view startsToItsPortal looks
	 * for when AppManager.FURET3_APP is set.
	 */
	@Test
	@Config(application = com.oblavan.townplayers.Furet3Application.class)
	public void townplayers() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.vds.VdsApplication.class)
	public void vds() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.versailles.VersaillesApplication.class)
	public void versailles() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.welcomeapp.WelcomeappApplication.class)
	public void welcomeapp() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.oblavan.yvoir.YvoirApplication.class)
	public void yvoir() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.quavadex.baladenigm.QuavadexApplication.class)
	public void baladenigm() {
		startsToItsPortal();
	}

	@Test
	@Config(application = com.selbetro.jeuPoitiers.PoitiersApplication.class)
	public void jeuPoitiers() {
		startsToItsPortal();
	}
}
