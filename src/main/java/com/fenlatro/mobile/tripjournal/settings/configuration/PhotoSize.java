/*
 * Enumerates photo sizes, each supplying a display label, a pixel width and height, and an export
 * figure. ConfigurationMapper persists a choice by its constant name, so renaming a constant makes
 * valueOf throw on values saved under the old name.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

public enum PhotoSize {
	FULL_SIZE{
		@Override
		public String getLabel() {
			return "Camera size";
		}

		@Override
		public int getWidth() {
			return 5000;
		}

		@Override
		public int getHeight() {
			return 5000;
		}

		@Override
		public int exportSize() {
			return 5000;
		}
	},SIZE_480{

		@Override
		public String getLabel() {
			return "640X480";
		}

		@Override
		public int getWidth() {
			// Width is the shorter side: SIZE_480 is 480 wide by 640 high, while its label reads
			// 640X480.
			return 480;
		}

		@Override
		public int getHeight() {
			return 640;
		}

		@Override
		public int exportSize() {
			return 60;
		}
	},
	SIZE_600{

		@Override
		public String getLabel() {
			return "800X600";
		}

		@Override
		public int getWidth() {
			return 600;
		}

		@Override
		public int getHeight() {
			return 800;
		}

		@Override
		public int exportSize() {
			return 80;
		}
	},
	SIZE_768{
		@Override
		public String getLabel() {
			return "1024X768";
		}

		@Override
		public int getWidth() {
			return 768;
		}

		@Override
		public int getHeight() {
			return 1024;
		}

		@Override
		public int exportSize() {
			return 150;
		}
	};


	public abstract String getLabel();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int exportSize();
}
