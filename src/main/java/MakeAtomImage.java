import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Renders one shaded sphere of a palette colour on a transparent square, lit from the upper left
 * with a white highlight; SpectrumView scales picture to each atom's diameter in view mode 5.
 */
class MakeAtomImage {
  static final int SIZE=128;
  Image picture;

  public MakeAtomImage(int red,int green,int blue) {
    BufferedImage image=new BufferedImage(SIZE,SIZE,BufferedImage.TYPE_INT_ARGB);
    float r=SIZE/2f;
    float light[]={-0.45f,-0.55f,0.70f};
    float half[]={light[0],light[1],light[2]+1f};
    float len=(float)Math.sqrt(half[0]*half[0]+half[1]*half[1]+half[2]*half[2]);
    for(int j=0;j<3;j++) half[j]/=len;
    for(int y=0;y<SIZE;y++) {
      for(int x=0;x<SIZE;x++) {
        float dx=(x+0.5f-r)/r,dy=(y+0.5f-r)/r,d2=dx*dx+dy*dy;
        if(d2>=1f) continue;
        // The normal of the front hemisphere at this pixel gives a diffuse and a specular part.
        float dz=(float)Math.sqrt(1f-d2);
        float diffuse=Math.max(0f,dx*light[0]+dy*light[1]+dz*light[2]);
        float spec=(float)Math.pow(Math.max(0f,dx*half[0]+dy*half[1]+dz*half[2]),40);
        float shade=0.25f+0.75f*diffuse;
        int alpha=(int)Math.min(255f,(1f-(float)Math.sqrt(d2))*r*255f);
        image.setRGB(x,y,(alpha<<24)|(channel(red,shade,spec)<<16)|(channel(green,shade,spec)<<8)|channel(blue,shade,spec));
      }
    }
    picture=image;
  }

  static int channel(int value,float shade,float spec) {
    return (int)Math.max(0f,Math.min(255f,value*shade+200f*spec));
  }
}
