/* Sample application source of the "Typical RTSC Kernel application" template. */
int main(void)
{
    return 0;
}
