/*
 * Part of the game server stand-in: the text pack (object register 24) for each language of
 * lang.dat, one string for each index that the game's getString calls read, unused ones empty; the
 * last entry is the locale key.
 */
package standin;

/**
 * Each call builds a new 92-entry array: message indexes 0 to 90, then the locale key at index 91.
 * The English and French arrays line up entry for entry, so one index gives the same message in
 * either language, and the empty entries sit at the same indexes in both.
 */
final class TextPack
{
	static String[] english()
	{
		return new String[] {
			"EXIT", // 0
			"PLAY", // 1
			"SETTINGS", // 2
			"HELP", // 3
			"ABOUT", // 4
			"LEAVE THE GAME?", // 5
			"PLAY WITH SOUND?", // 6
			"ENTER YOUR NAME", // 7
			"DOWN BELOW THE GRID: DONE", // 8
			"PLEASE ENTER A NAME.", // 9
			"THE VEHICLE IS OUT OF AMMO", // 10
			"THE VEHICLE IS DESTROYED", // 11
			"CHOOSE A CAMPAIGN", // 12
			"CHOOSE A FACTION", // 13
			"", // 14
			"", // 15
			"THE FREE STARS", // 16
			"THE GREY PACT", // 17
			"CREDITS", // 18
			"THE IRON LEAGUE", // 19
			"", // 20
			"", // 21
			"PLAY", // 22
			"COMMUNITY", // 23
			"OPTIONS", // 24
			"LOG OUT", // 25
			"POINTS", // 26
			"LANGUAGE", // 27
			"SOUND", // 28
			"ACCESS CODE", // 29
			"SHOOT THE ENEMIES IN THE GRID BEFORE THE ROUND TIMER RUNS OUT.\n\nARROWS: MOVE THE CURSOR\nSELECT: FIRE\n9: THROW A GRENADE\nLEFT SOFT KEY: PAUSE\n\nSHOOT A MEDKIT TO HEAL, A GRENADE TO CARRY IT, A VEHICLE TO DRIVE IT.\n\nWIN BATTLES ON THE NODES OF EACH PLANET TO EARN POINTS FOR YOUR FACTION.", // 30
			"A GALACTIC WAR GAME", // 31
			"SOUND ON", // 32
			"SOUND OFF", // 33
			"YOUR ACCESS CODE IS {0}. KEEP IT TO LOG IN AGAIN.", // 34
			"", // 35
			"", // 36
			"CAMPAIGN RESET", // 37
			"FACTION RESET", // 38
			"STAGE BRIEFING", // 39
			"SELECT A PLANET", // 40
			"SELECT A BATTLE", // 41
			"", // 42
			"PLEASE ENTER YOUR ACCESS CODE.", // 43
			"A NAME HAS 5 TO 15 LETTERS.", // 44
			"NEW NAME", // 45
			"ACCESS CODE", // 46
			"GET READY", // 47
			"GAME MENU", // 48
			"RANKING", // 49
			"AWARDS", // 50
			"NORTHERN FRONT", // 51
			"SOUTHERN FRONT", // 52
			"YOUR RANK", // 53
			"TOP PLAYERS", // 54
			"A NUMBER HAS 1 TO 15 DIGITS.", // 55
			"REWARDS", // 56
			"LEAVE YOUR FACTION AND CHOOSE AGAIN?", // 57
			"", // 58
			"", // 59
			"NOTHING YET.", // 60
			"YOUR ACCOUNT IS READY. NOW CHOOSE YOUR CAMPAIGN.", // 61
			"TIME LEFT", // 62
			"KILLS", // 63
			"ACCURACY", // 64
			"TOTAL", // 65
			"LOG OUT?", // 66
			"LEADERBOARD", // 67
			"RATE THE GAME", // 68
			"RECOMMEND", // 69
			"GAME ROOM", // 70
			"ENTER YOUR PHONE NUMBER", // 71
			"RATE THE GAME FROM 1 TO 10", // 72
			"", // 73
			"YOU ARE REGISTERED IN THE GAME ROOM", // 74
			"WELCOME BACK TO THE GAME ROOM", // 75
			"SENDING THE SMS WAS NOT ALLOWED.", // 76
			"THE SMS COULD NOT BE SENT.", // 77
			"THE NORTH GUARD", // 78
			"NEXT ROUND", // 79
			"ROUND CLEARED", // 80
			"VICTORY", // 81
			"DEFEAT", // 82
			"", // 83
			"VEHICLE ACQUIRED", // 84
			"", // 85
			"", // 86
			"QUIT THE BATTLE?", // 87
			"LOADING THE BATTLE", // 88
			"VALUE: ", // 89
			"", // 90
			"EN" };
	}

	static String[] french()
	{
		return new String[] {
			"QUITTER", // 0
			"JOUER", // 1
			"REGLAGES", // 2
			"AIDE", // 3
			"A PROPOS", // 4
			"QUITTER LE JEU ?", // 5
			"JOUER AVEC LE SON ?", // 6
			"ENTREZ VOTRE NOM", // 7
			"SOUS LA GRILLE : TERMINE", // 8
			"VEUILLEZ ENTRER UN NOM.", // 9
			"LE VEHICULE N'A PLUS DE MUNITIONS", // 10
			"LE VEHICULE EST DETRUIT", // 11
			"CHOISISSEZ UNE CAMPAGNE", // 12
			"CHOISISSEZ UNE FACTION", // 13
			"", // 14
			"", // 15
			"LES ETOILES LIBRES", // 16
			"LE PACTE GRIS", // 17
			"CREDITS", // 18
			"LA LIGUE DE FER", // 19
			"", // 20
			"", // 21
			"JOUER", // 22
			"COMMUNAUTE", // 23
			"OPTIONS", // 24
			"DECONNEXION", // 25
			"POINTS", // 26
			"LANGUE", // 27
			"SON", // 28
			"CODE D'ACCES", // 29
			"ABATTEZ LES ENNEMIS DE LA GRILLE AVANT LA FIN DU CHRONO.\n\nFLECHES : DEPLACER LE VISEUR\nSELECTION : TIRER\n9 : LANCER UNE GRENADE\nTOUCHE GAUCHE : PAUSE\n\nTIREZ SUR UNE TROUSSE POUR VOUS SOIGNER, UNE GRENADE POUR LA PRENDRE, UN VEHICULE POUR LE CONDUIRE.\n\nGAGNEZ DES BATAILLES SUR LES NOEUDS DE CHAQUE PLANETE POUR FAIRE GAGNER DES POINTS A VOTRE FACTION.", // 30
			"UN JEU DE GUERRE GALACTIQUE", // 31
			"SON ACTIVE", // 32
			"SON COUPE", // 33
			"VOTRE CODE D'ACCES EST {0}. GARDEZ-LE POUR VOUS RECONNECTER.", // 34
			"", // 35
			"", // 36
			"NOUVELLE CAMPAGNE", // 37
			"NOUVELLE FACTION", // 38
			"BRIEFING", // 39
			"CHOISISSEZ UNE PLANETE", // 40
			"CHOISISSEZ UNE BATAILLE", // 41
			"", // 42
			"VEUILLEZ ENTRER VOTRE CODE D'ACCES.", // 43
			"UN NOM A DE 5 A 15 LETTRES.", // 44
			"NOUVEAU NOM", // 45
			"CODE D'ACCES", // 46
			"PREPAREZ-VOUS", // 47
			"MENU DU JEU", // 48
			"CLASSEMENT", // 49
			"DECORATIONS", // 50
			"FRONT NORD", // 51
			"FRONT SUD", // 52
			"VOTRE RANG", // 53
			"MEILLEURS JOUEURS", // 54
			"UN NUMERO A DE 1 A 15 CHIFFRES.", // 55
			"RECOMPENSES", // 56
			"QUITTER VOTRE FACTION ET CHOISIR A NOUVEAU ?", // 57
			"", // 58
			"", // 59
			"RIEN POUR L'INSTANT.", // 60
			"VOTRE COMPTE EST PRET. CHOISISSEZ VOTRE CAMPAGNE.", // 61
			"TEMPS RESTANT", // 62
			"ENNEMIS ABATTUS", // 63
			"PRECISION", // 64
			"TOTAL", // 65
			"SE DECONNECTER ?", // 66
			"CLASSEMENT", // 67
			"NOTER LE JEU", // 68
			"RECOMMANDER", // 69
			"SALLE DE JEU", // 70
			"ENTREZ VOTRE NUMERO", // 71
			"NOTEZ LE JEU DE 1 A 10", // 72
			"", // 73
			"VOUS ETES INSCRIT DANS LA SALLE DE JEU", // 74
			"BON RETOUR DANS LA SALLE DE JEU", // 75
			"L'ENVOI DU SMS N'A PAS ETE AUTORISE.", // 76
			"LE SMS N'A PAS PU ETRE ENVOYE.", // 77
			"LA GARDE DU NORD", // 78
			"MANCHE SUIVANTE", // 79
			"MANCHE TERMINEE", // 80
			"VICTOIRE", // 81
			"DEFAITE", // 82
			"", // 83
			"VEHICULE RECUPERE", // 84
			"", // 85
			"", // 86
			"QUITTER LA BATAILLE ?", // 87
			"CHARGEMENT DE LA BATAILLE", // 88
			"VALEUR : ", // 89
			"", // 90
			"FR" };
	}
}
